/*
 * Collects upcoming matches from team data and from the scraper service, tags each with a bet
 * type, and sends a Telegram summary per bet type. All trigger methods share the public
 * nextMatches list: the margin-wins method clears it and refills it, while the Kelly methods
 * remove only their own bet types before adding new entries. execCronn runs the margin-wins and
 * over25/bttsOneHalf triggers, then replaces the Redis list "nextMatchesList" with the result and
 * stores a timestamp; getDataFromRedis reads that list back. The Kelly trigger also runs on its
 * own schedule, and what it changes then stays only in memory until the next execCronn push.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.exception.NoNextMatchException;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.TelegramBotNotifications;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class NextMatchTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(NextMatchTask.class);

    /**
     * Mutable list edited in place by every trigger method and copied to Redis by execCronn;
     * between pushes it can differ from what Redis holds.
     */
    public List<Match> nextMatches = new ArrayList<>();


    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private TeamRepository teamRepository;

    /**
     * Runs once when the application is ready and again every day at 20:00 Lisbon time.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 20 * * *", zone = "Europe/Lisbon")
    public void execCronn() {

        Long cacheEntryTimestamp = (Long) redisTemplate.opsForValue().get("nextMatchesListTimestamp");

        // This call clears nextMatches, so it must run before the Kelly call, which only replaces
        // its own entries in the list. In the other order the Kelly matches would be dropped before
        // the push to Redis.
        triggerMarginWinsNextMatches(teamRepository, matchRepository);
        triggerKellyStrategiesNextMatch();


        // rightPushAll appends, so without this delete the new entries would be added after the
        // previous run's list.
        redisTemplate.delete("nextMatchesList"); // Delete the existing list
        redisTemplate.opsForList().rightPushAll("nextMatchesList", nextMatches); // Push the new list to Redis
        // Stored as epoch milliseconds, recording when the list was last replaced.
        redisTemplate.opsForValue().set("nextMatchesListTimestamp", System.currentTimeMillis());
    }

    /**
     * Replaces the over25 and bttsOneHalf matches in nextMatches, keeping its other entries, then
     * sends them to Telegram. It returns null when the response has no entity or when any exception
     * is caught inside the try.
     */
    @SneakyThrows
    @Scheduled(cron = "0 45 0 * * *", zone = "Europe/Lisbon")
    public String triggerKellyStrategiesNextMatch() {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet request = new HttpGet("http://scrapper:8000/");
        // setURI replaces the address given to the constructor, so the request goes to the
        // kelly-strats path.
        request.setURI(URI.create("http://scrapper:8000/" + "/kelly-strats/next-matches"));

        // Both the client and the response are resources here, so both are closed when the block
        // exits, including on an early return.
        try (httpClient; CloseableHttpResponse response = httpClient.execute(request)) {
            // Get the response entity
            HttpEntity entity = response.getEntity();
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
            if (entity == null) {
                return null;
            } else {
                String result = EntityUtils.toString(entity);

                // Each "date" value must match this pattern, with seconds; a value that does not
                // parse throws ParseException. That exception is caught below and the method
                // returns null, and by then the removeIf may already have run, so nextMatches can
                // hold only the entries parsed so far.
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                JSONObject responseJson = new JSONObject(result);
                // get throws JSONException when the key is missing, and the cast fails if the
                // value is not an array; both are caught below and give null.
                JSONArray over25MatchesArray = (JSONArray) responseJson.get("over25");
                // Only these two bet types are removed, so MARGIN_WINS and GOALS_FEST entries
                // already in the list survive this call.
                nextMatches.removeIf(m -> "OVER_25".equals(m.getBetType()) || "BTTS_ONE_HALF".equals(m.getBetType()));

                for(int i = 0; i <  over25MatchesArray.length(); i++){
                    JSONObject matchObj = (JSONObject) over25MatchesArray.get(i);
                    Match match = new Match();
                    match.setDate(originalFormat.parse(matchObj.getString("date")));
                    match.setHomeTeam(matchObj.getString("home_team"));
                    match.setAwayTeam(matchObj.getString("away_team"));
                    match.setBetType("OVER_25");
                    match.setSeason(matchObj.getString("season"));
                    match.setCompetition(matchObj.getString("competition"));
                    nextMatches.add(match);
                }

                JSONArray bttsOneHalfMatchesArray = (JSONArray) responseJson.get("bttsOneHalf");
                for(int i = 0; i < bttsOneHalfMatchesArray.length(); i++){
                    JSONObject matchObj = (JSONObject) bttsOneHalfMatchesArray.get(i);
                    Match match = new Match();
                    match.setDate(originalFormat.parse(matchObj.getString("date")));
                    match.setHomeTeam(matchObj.getString("home_team"));
                    match.setAwayTeam(matchObj.getString("away_team"));
                    match.setBetType("BTTS_ONE_HALF");
                    match.setSeason(matchObj.getString("season"));
                    match.setCompetition(matchObj.getString("competition"));
                    nextMatches.add(match);
                }


                // The BTTS section is written first, then the over 2.5 section. Both are filtered
                // from the whole shared list, and dates print in Date.toString form.
                String telegramMessage = "●●● <b>BTTS One Half</b> ●●● \n-------------\n\n";
                for(Match match : nextMatches.stream().filter(m -> m.getBetType().equals("BTTS_ONE_HALF")).collect(Collectors.toList())){
                    telegramMessage = telegramMessage.concat(
                            "\uD83D\uDCC5 " + match.getDate() +
                                    "\n\uD83C\uDFC6 " + match.getCompetition() +
                                    "\n⚽ <b>" + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>" +
                                    "\n\n\n"
                    );
                }
                telegramMessage = telegramMessage.concat(
                        "\n\n●●● <b>OVER 2,5</b> ●●● \n-------------\n\n"
                );
                for(Match match : nextMatches.stream().filter(m -> m.getBetType().equals("OVER_25")).collect(Collectors.toList())){
                    telegramMessage = telegramMessage.concat(
                            "\uD83D\uDCC5 " + match.getDate() +
                                    "\n\uD83C\uDFC6 " + match.getCompetition() +
                                    "\n⚽ <b>" + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>" +
                                    "\n\n\n"
                    );
                }
                TelegramBotNotifications.sendToTelegram(telegramMessage);
                // Returns the string form of the whole shared list, so it also includes entries of
                // other bet types.
                return nextMatches.toString();
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return null;
    }

    /**
     * POSTs to the goals-fest endpoint, whose body is a bracketed, comma-separated list of quoted
     * lines, each with semicolon-separated fields. It replaces the GOALS_FEST entries in
     * nextMatches, sends a Telegram message and returns that message, or null when there is no
     * entity or an exception is caught.
     */
    @SneakyThrows
    public String triggerKellyGoalsFestStrategiesNextMatch() {
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpPost request = new HttpPost("http://scrapper:8000/");
        request.setURI(URI.create("http://scrapper:8000/" + "goals-fest/generate-csv"));
        try (httpClient; CloseableHttpResponse response = httpClient.execute(request)) {
            // Get the response entity
            HttpEntity entity = response.getEntity();
            LOGGER.info("Response from ScappingService: " + response.getStatusLine().toString());
            Strategy strategy = new Strategy();
            strategy.setId(7L);
            // The lookup uses strategy id 7. If no team has that strategy, get(0) throws before
            // removeIf runs, so the catch returns null and nextMatches is left unchanged.
            Team strategyTeam = teamRepository.getTeamsByStrategy(strategy).get(0);
            if (entity == null) {
                return null;
            } else {
                String result = EntityUtils.toString(entity);
                // Strips brackets and quotes, then splits on commas. For example, ["h",
                // "a;b;c;d;e"] becomes the lines h and a;b;c;d;e. A comma inside a field would
                // split it into two lines.
                String[] lines = result.replaceAll("\\[|\\]|\"", "").split(",\\s*");
                List<String[]> matches = new ArrayList<String[]>();

                // The pattern is year/month abbreviation/day/ followed by a space and
                // hours:minutes; month names are parsed in the default locale.
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MMM/dd/ HH:mm");

                nextMatches.removeIf(m -> "GOALS_FEST".equals(m.getBetType()));
                // Starts at 1, so the first line is never read as a match.
                for (int i = 1; i < lines.length; i++) {
                    String line = lines[i].trim();
                    String[] parts = line.split(";");
                    // Lines without exactly five fields are skipped, both from nextMatches and
                    // from the message.
                    if (parts.length == 5) {
                        matches.add(new String[]{parts[0].trim(), parts[1].trim(), parts[2].trim(), parts[3].trim(), parts[4].trim()});
                        Match match = new Match();
                        SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MMM-dd");
                        // Formatting and then parsing with a day-only pattern drops the time, so
                        // the stored date is midnight of that day in the default time zone.
                        match.setDate(newFormat.parse(newFormat.format(originalFormat.parse(parts[0].trim()))));
                        // Splits the match field on "-" without trimming, so "A - B" gives home "A
                        // " and away " B". A name that contains a hyphen is cut at the hyphen.
                        match.setHomeTeam(parts[2].trim().split("-")[0]);
                        match.setAwayTeam(parts[2].trim().split("-")[1]);
                        match.setTeamId(strategyTeam);
                        match.setSeason("0");
                        match.setBetType("GOALS_FEST");
                        nextMatches.add(match);
                    }
                }
                // The message uses the raw fields, including the time, with fields 3 and 4 printed
                // as H2H matches and H2H goals.
                String telegramMessage = "●●● <b>GOALS FEST</b> ●●● \n-------------\n\n";
                for(String[] match : matches){
                    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
                    Date date = originalFormat.parse(match[0]);
                    telegramMessage = telegramMessage.concat(
                            "\uD83D\uDCC5 <b>Datetime:</b> " + newFormat.format(date) +
                                    "\n\uD83C\uDFC6 <b>Competition:</b> " + match[1] +
                                    "\n⚽ <b>Match: " + match[2] + "</b>" +
                                    "\n\uD83D\uDCCA <b>H2H Matches:</b> " + match[3] +
                                    "\n\uD83D\uDCCA <b>H2H Goals:</b> " + match[4] +
                                    "\n\n\n"
                    );
                }
                TelegramBotNotifications.sendToTelegram(telegramMessage);
                return telegramMessage;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return null;
    }

    /**
     * Orders matches by ascending date; a null date throws NullPointerException.
     */
    static class SortByDate implements Comparator<Match> {
        @Override
        public int compare(Match a, Match b) {
            return a.getDate().compareTo(b.getDate());
        }
    }

    /**
     * Clears nextMatches, then asks the scraper for the next match of every admin team with
     * strategy id 2. It updates each team's count of matches left, and keeps home matches due
     * within three days, setting a sequence level from the team's last stored match. The kept
     * matches go into nextMatches and into a MARGIN_WINS Telegram message, which is also returned.
     * The parameters shadow the injected fields of the same names.
     */
    @SneakyThrows
    public String triggerMarginWinsNextMatches(TeamRepository teamRepository, MatchRepository matchRepository) throws NoNextMatchException {
        LOGGER.info("NextMatchTask() at " + Instant.now().toString());
        nextMatches.clear();
        Date today = new Date();
        Calendar todayCalendar = Calendar.getInstance();
        todayCalendar.setTime(today);
        List<Team> teams = teamRepository.findAll().stream().filter(t -> t.isAdmin() && t.getStrategyId().getId() == 2).collect(Collectors.toList());
        List<String> endingSeasonTeams = new ArrayList<>();
        ScrappingService scrappingService = new ScrappingService();
        List<Match> matches = new ArrayList<>();
        for(Team team : teams){
            LOGGER.info("geting Next Match for " + team.getName());
            Calendar nextMatchCalendar = Calendar.getInstance();
            // The result holds the next Match at index 0 and the number of matches the team has
            // left at index 1, or is null when no next match is found.
            ArrayList<Object> nextMatchOrchestratorResultList = scrappingService.getNextMatchOrchestrator(team);
            if(nextMatchOrchestratorResultList == null){
                LOGGER.info("No Next Match found for " + team.getName());
                continue;
            }
            Match nextMatch = (Match) nextMatchOrchestratorResultList.get(0);
            nextMatch.setBetType("MARGIN_WINS");
            nextMatch.setBankrollPercentage(0.00);
            // Keeps only fixtures where this team plays at home. A skipped team's match count is
            // not updated or saved.
            if(!nextMatch.getHomeTeam().equals(team.getName())){
                continue;
            }
            nextMatchCalendar.setTime(nextMatch.getDate());

            // If there are only few matches to play, then the championship is almost over
            if((Integer) nextMatchOrchestratorResultList.get(1) <= 8){
                endingSeasonTeams.add(team.getName());
            }

            // Updating the number of matches needed by the team to finish its season
            team.setNumMatchesToPlay((Integer) nextMatchOrchestratorResultList.get(1));
            // The team is saved even when its next match falls outside the three-day window below.
            teamRepository.saveTeam(team);

            // Only adds to matches if the next match is today or within the next three days
            long daysToNextMatch = ChronoUnit.DAYS.between(LocalDate.ofInstant(todayCalendar.toInstant(), ZoneId.systemDefault()),
                    LocalDate.ofInstant(nextMatchCalendar.toInstant(), ZoneId.systemDefault()));
            if(daysToNextMatch >= 0 && daysToNextMatch <= 3) {
                List<Match> matchesByTeam = matchRepository.getMatchesByTeam(team);
                // Sorting ascending makes the last element the most recent stored match for the
                // team.
                Collections.sort(matchesByTeam, new SortByDate());

                Match lastMatch = null;
                if(matchesByTeam.size() != 0) {
                    try{
                        lastMatch = matchesByTeam.get(matchesByTeam.size() - 1);
                        // A positive balance resets the level to 1; otherwise the level goes up by
                        // one, so a last match at level 2 with balance 0 gives 3. If the balance
                        // or level is null, the exception is logged at debug level and the level
                        // keeps whatever the scraper set.
                        if (lastMatch.getBalance() > 0) {
                            nextMatch.setSeqLevel(1);
                        } else {
                            nextMatch.setSeqLevel(lastMatch.getSeqLevel() + 1);
                        }
                    }catch(NullPointerException e){
                        LOGGER.debug(e.getMessage());
                    }
                }else{
                    nextMatch.setSeqLevel(1);
                }

                //Deal duplicates
                if (team.getName().equals(nextMatch.getHomeTeam())){
                    if(teamRepository.getTeamByNameAndStrat(nextMatch.getAwayTeam(), team.getStrategyId()) != null){
                        nextMatch.setAwayTeam(nextMatch.getAwayTeam() + nextMatch.getAwayTeam().substring(nextMatch.getAwayTeam().length() - 1));
                    }
                }else if(team.getName().equals(nextMatch.getAwayTeam())){
                    if(teamRepository.getTeamByNameAndStrat(nextMatch.getHomeTeam(), team.getStrategyId()) != null){
                        nextMatch.setHomeTeam(nextMatch.getHomeTeam() + nextMatch.getHomeTeam().substring(nextMatch.getHomeTeam().length() - 1));
                    }
                }

                // The local list feeds only this run's message, while nextMatches is the shared
                // list later pushed to Redis.
                matches.add(nextMatch);
                nextMatches.add(nextMatch);

            }
        }

        String telegramMessage = "●●● <b>MARGIN WINS</b> ●●● \n-------------\n\n";
        for(Match match : matches){
            telegramMessage = telegramMessage.concat(
                    "\uD83D\uDCC5 <b>Datetime:</b> " + match.getDate() +
                            "\n⚽ <b>Match: " + match.getHomeTeam() + " - " + match.getAwayTeam() + "</b>" +
                            "\n\uD83D\uDCCA <b>Seq Level:</b> " + match.getSeqLevel() +
                            "\n\n\n"
            );
        }
        TelegramBotNotifications.sendToTelegram(telegramMessage);
        return telegramMessage;
    }

    public List<Object> getDataFromRedis(){
        // The range 0 to -1 returns every element of the Redis list.
        return redisTemplate.opsForList().range("nextMatchesList", 0, -1);
    }

}
