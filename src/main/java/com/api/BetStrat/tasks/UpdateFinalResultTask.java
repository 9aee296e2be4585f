/*
 * Settles open matches whose date has passed by fetching each one's full-time result from the
 * scraper and passing it to the MatchService update method for that match's strategy. execCronn
 * calls the static run at startup and daily at 03:00 Lisbon time, and run can also be called
 * directly with a repository and a service. Each match is handled separately, so a failure on one
 * is logged and the loop goes on to the next.
 */
package com.api.BetStrat.tasks;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.service.MatchService;
import com.api.BetStrat.service.ScrappingService;
import com.api.BetStrat.util.Utils;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class UpdateFinalResultTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateFinalResultTask.class);


    @Autowired
    private MatchRepository matchRepository;

    @Autowired
    private MatchService matchService;

    @EventListener(ApplicationReadyEvent.class)
    @Scheduled(cron = "0 0 3 * * *", zone = "Europe/Lisbon")
    public void execCronn() {
        run(matchRepository, matchService);
    }

    public static void run(MatchRepository matchRepository, MatchService matchService) {
        LOGGER.info("UpdateFinalResultTask() at " + Instant.now().toString());
        ScrappingService scrappingService = new ScrappingService();
        List<Match> outdatedMatches = matchRepository.getOpenMatches();
        Date today = new Date();
        for(Match m : outdatedMatches){
            LOGGER.info(m.toString());
            try{
                // Compares instants, so a match that started earlier today counts; matches dated
                // later stay open for the next run.
                if(m.getDate().before(today)) {
                    // Strategies 1 and 3 convert the result to a 1x2 character, 4 converts it to
                    // total goals, and 2 and 5 pass the raw result. A match with any other
                    // strategy id stays open.
                    if (1 == m.getTeamId().getStrategyId().getId()) {
                        String charResult = Utils.convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateDrawFiboMatchFTResult(m.getId(), charResult);
                    }else if(2 == m.getTeamId().getStrategyId().getId()){
                        matchService.updateEuroHandicapMatchFTResult(m.getId(), scrappingService.getFTResultOrchestrator(m));
                    }else if(3 == m.getTeamId().getStrategyId().getId()){
                        String charResult = Utils.convertFTResultTo1x2(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateDrawsHunterMatchFTResult(m.getId(), charResult);
                    }else if(4 == m.getTeamId().getStrategyId().getId()){
                        String charResult = Utils.convertFTResultToTotalGoals(scrappingService.getFTResultOrchestrator(m));
                        matchService.updateGoalLinesMatchFTResult(m.getId(), charResult);
                    }else if(5 == m.getTeamId().getStrategyId().getId()){
                        matchService.updateGoalsFestMatchFTResult(m.getId(), scrappingService.getFTResultOrchestrator(m));
                    }
                }
            }catch(Exception e){
                // Logs the whole exception, with its stack trace, under the match id, so one
                // failed lookup does not stop the others from being settled.
                LOGGER.error("Could not settle match " + m.getId(), e);
            }
        }
    }
}
