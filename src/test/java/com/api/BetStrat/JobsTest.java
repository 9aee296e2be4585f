package com.api.BetStrat;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.repository.TeamRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.tasks.NextMatchTask;
import com.api.BetStrat.tasks.UpdateFinalResultTask;
import com.api.BetStrat.util.Utils;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class JobsTest {

    // What the scrapper on 127.0.0.1:8000 answers, by path and query; it answers 404 to the rest.
    static final Map<String, String> scrapper = new ConcurrentHashMap<>();
    static final List<String> asked = new CopyOnWriteArrayList<>();
    static final List<String> telegram = new CopyOnWriteArrayList<>();

    @Autowired NextMatchTask nextMatchTask;
    @Autowired MatchService matchService;
    @Autowired MatchRepository matchRepository;
    @Autowired TeamRepository teamRepository;
    @Autowired RedisTemplate<String, Object> redisTemplate;
    @Autowired JdbcTemplate jdbc;
    @Autowired MockMvc mvc;

    @BeforeAll
    static void startScrapperAndTelegram() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String request = uri.getPath().replaceAll("/+", "/") + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
            asked.add(request);
            String answer = scrapper.get(request);
            if (request.endsWith("/sendMessage")) {
                telegram.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                answer = "{\"ok\": true}";
            }
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @BeforeEach
    void clear() {
        jdbc.update("DELETE FROM match; DELETE FROM team; INSERT INTO strategy (id) VALUES (1), (2), (3), (4), (5), (7) ON CONFLICT DO NOTHING");
        redisTemplate.delete(List.of("nextMatchesList", "nextMatchesListTimestamp"));
        scrapper.clear();
        asked.clear();
        telegram.clear();
    }

    @Test
    void nextMatchesRefreshStoresMarginWinsAndKellyMatches() {
        Team alpha = team("Alpha", true, 2);
        team("Beta", true, 2);
        team("Gamma", false, 2);
        match(alpha, "Alpha", "Delta", -7, 3, 0, "1-1");
        scrapper.put("/next-match?team=Alpha", nextMatch("Alpha", "Beta", 12));
        scrapper.put("/next-match?team=Beta", nextMatch("Delta", "Beta", 5));
        scrapper.put("/kelly-strats/next-matches", "{\"over25\": [" + nextMatch("Omega", "Sigma", 0)
                + "], \"bttsOneHalf\": [" + nextMatch("Tau", "Rho", 0) + "]}");
        long before = System.currentTimeMillis();

        nextMatchTask.execCronn();

        List<?> stored = (List<?>) redisTemplate.opsForList().range("nextMatchesList", 0, -1).get(0);
        // Beta is a team of the same strategy, so the away name is marked as a duplicate.
        assertEquals(List.of("MARGIN_WINS Alpha-Betaa 4", "OVER_25 Omega-Sigma 0", "BTTS_ONE_HALF Tau-Rho 0"), stored.stream()
                .map(o -> (Match) o).map(m -> m.getBetType() + " " + m.getHomeTeam() + "-" + m.getAwayTeam() + " " + m.getSeqLevel()).toList());
        assertTrue((Long) redisTemplate.opsForValue().get("nextMatchesListTimestamp") >= before);
        assertEquals(12, teamRepository.getTeamByNameAndStrat("Alpha", alpha.getStrategyId()).getNumMatchesToPlay());
        assertNull(teamRepository.getTeamByNameAndStrat("Beta", alpha.getStrategyId()).getNumMatchesToPlay());
        assertFalse(asked.contains("/next-match?team=Gamma"));
        assertTrue(telegram.get(0).contains("<b>Match: Alpha - Betaa</b>") && telegram.get(1).contains("<b>Tau - Rho</b>"));

        // The 00:45 run sends the same Kelly matches again, each once.
        nextMatchTask.triggerKellyStrategiesNextMatch();
        assertEquals(telegram.get(1), telegram.get(2));
    }

    @Test
    void seqLevelRestartsAfterAPositiveBalanceAndStartsAtOne() {
        Team won = team("Won", true, 2);
        match(won, "Won", "Any", -14, 7, -1, "0-1");
        match(won, "Won", "Any", -7, 2, 1, "3-0");
        team("New", true, 2);
        scrapper.put("/next-match?team=Won", nextMatch("Won", "Other", 3));
        scrapper.put("/next-match?team=New", nextMatch("New", "Other", 3));

        nextMatchTask.triggerMarginWinsNextMatches(teamRepository, matchRepository);

        assertEquals(List.of(1, 1), nextMatchTask.nextMatches.stream().map(Match::getSeqLevel).toList());
    }

    @Test
    void goalsFestRowsBecomeTheMessage() throws Exception {
        team("Kappa", true, 7);
        scrapper.put("/goals-fest/generate-csv", "[\"Datetime;Competition;Match;H2H Matches;H2H Goals\", "
                + "\"2026/Dec/20/ 18:00;Liga;Lambda-Mu;3;9\", \"2026/Dec/21/ 18:00;Liga;Nu-Xi;2\"]");

        mvc.perform(post("/api/next-matches/goals-fest"))
                .andExpect(content().string(containsString("<b>Datetime:</b> 2026-Dec-20 18:00")))
                .andExpect(content().string(containsString("<b>Match: Lambda-Mu</b>")))
                .andExpect(content().string(containsString("<b>H2H Goals:</b> 9")))
                .andExpect(content().string(not(containsString("Nu-Xi"))));
        mvc.perform(post("/api/next-matches/goals-fest"));
        assertEquals(1, nextMatchTask.nextMatches.stream().filter(m -> m.getBetType().equals("GOALS_FEST")).count());
    }

    @Test
    void storedNextMatchesAreRead() throws Exception {
        Match match = new Match();
        match.setHomeTeam("Alpha");
        redisTemplate.opsForList().rightPushAll("nextMatchesList", (Object) new ArrayList<>(List.of(match)));

        mvc.perform(get("/api/next-matches")).andExpect(jsonPath("$[0][0].homeTeam").value("Alpha"));
    }

    @Test
    void settlementStoresResultsByStrategy() {
        List<Match> open = List.of(match(team("S1", true, 1), "S1", "O1", -1, 1, 0, null),
                match(team("S2", true, 2), "S2", "O2", -1, 1, 0, null),
                match(team("S3", true, 3), "S3", "O3", -1, 1, 0, null),
                match(team("S4", true, 4), "S4", "O4", -1, 1, 0, null),
                match(team("S5", true, 5), "S5", "O5", -1, 1, 0, null),
                match(team("S6", true, 1), "S6", "O6", 1, 1, 0, null),
                match(team("S7", true, 1), "S7", "O7", -1, 1, 0, null));
        String[] results = {"1-1", "3-1", "2-0", "2-1", "1-2", "1-1"};
        for (int i = 0; i < results.length; i++) {
            Match m = open.get(i);
            scrapper.put("/ft-result?home_team=" + m.getHomeTeam() + "&away_team=" + m.getAwayTeam() + "&date="
                    + new SimpleDateFormat("yyyy-MM-dd").format(m.getDate()), "{\"result\": \"" + results[i] + "\"}");
        }

        UpdateFinalResultTask.run(matchRepository, matchService);

        assertEquals(List.of("X 1.0", "3-1 1.0", "1 -1.0", "3 1.0", "1-2 1.0", "null 0.0", "null 0.0"), open.stream()
                .map(m -> matchRepository.findById(m.getId()).get()).map(m -> m.getFtResult() + " " + m.getBalance()).toList());
    }

    @Test
    void betsAreWonOrLostByStrategy() {
        assertEquals(List.of("1", "X", "2", "3"), List.of(Utils.convertFTResultTo1x2("2-1"), Utils.convertFTResultTo1x2("0-0"),
                Utils.convertFTResultTo1x2("1-3"), Utils.convertFTResultToTotalGoals("2-1")));
        Team team = team("Team", true, 2);
        settle(matchService::updateDrawFiboMatchFTResult, team, "Team", "1", -1);
        settle(matchService::updateDrawsHunterMatchFTResult, team, "Team", "X", 1);
        settle(matchService::updateEuroHandicapMatchFTResult, team, "Other", "1-3", 1);
        settle(matchService::updateEuroHandicapMatchFTResult, team, "Team", "2-1", -1);
        settle(matchService::updateGoalLinesMatchFTResult, team, "Team", "2", -1);
        settle(matchService::updateGoalsFestMatchFTResult, team, "Team", "3-0", -1);
        settle(matchService::updateGoalsFestMatchFTResult, team, "Team", "1-1", -1);
    }

    private void settle(BiFunction<Long, String, Match> update, Team team, String homeTeam, String result, double balance) {
        Match match = match(team, homeTeam, homeTeam.equals("Team") ? "Other" : "Team", -1, 1, 0, null);
        update.apply(match.getId(), result);
        match = matchRepository.findById(match.getId()).get();
        assertEquals(result + " " + balance, match.getFtResult() + " " + match.getBalance());
    }

    private Team team(String name, boolean admin, long strategyId) {
        Team team = new Team();
        team.setName(name);
        team.setAdmin(admin);
        team.setStrategyId(new Strategy());
        team.getStrategyId().setId(strategyId);
        return teamRepository.save(team);
    }

    private Match match(Team team, String homeTeam, String awayTeam, int days, int seqLevel, double balance, String ftResult) {
        Match match = new Match();
        match.setTeamId(team);
        match.setHomeTeam(homeTeam);
        match.setAwayTeam(awayTeam);
        match.setDate(new Date(System.currentTimeMillis() + days * 86_400_000L));
        match.setSeqLevel(seqLevel);
        match.setBalance(balance);
        match.setFtResult(ftResult);
        return matchRepository.save(match);
    }

    private static String nextMatch(String homeTeam, String awayTeam, int toPlay) {
        return "{\"date\": \"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "\", \"home_team\": \"" + homeTeam
                + "\", \"away_team\": \"" + awayTeam + "\", \"competition\": \"Liga\", \"season\": \"2026\", \"matches_to_play\": " + toPlay + "}";
    }
}
