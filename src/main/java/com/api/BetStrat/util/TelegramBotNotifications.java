package com.api.BetStrat.util;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramBotNotifications {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelegramBotNotifications.class);

    /**
     * Sends an HTML message to the chat of TELEGRAM_CHAT_ID with the bot of TELEGRAM_BOT_TOKEN. A
     * failed send is logged, not thrown.
     */
    public static void sendToTelegram(String message) {
        String api = System.getenv().getOrDefault("TELEGRAM_API_URL", "https://api.telegram.org");
        HttpPost request = new HttpPost(api + "/bot" + System.getenv("TELEGRAM_BOT_TOKEN") + "/sendMessage");
        request.setEntity(new UrlEncodedFormEntity(List.of(
                new BasicNameValuePair("chat_id", System.getenv("TELEGRAM_CHAT_ID")),
                new BasicNameValuePair("text", message),
                new BasicNameValuePair("parse_mode", "HTML")), StandardCharsets.UTF_8));
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from Telegram: " + response.getStatusLine().toString());
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }
}
