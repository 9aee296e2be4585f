package com.api.BetStrat.service;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.repository.MatchRepository;
import com.api.BetStrat.util.Utils;

import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Settles a match with the result it is given: a balance of 1 when the strategy's bet won and -1
 * when it lost, for one stake.
 */
@Service
public class MatchService {

    @Autowired
    private MatchRepository matchRepository;

    public Match updateDrawFiboMatchFTResult(Long matchId, String result) {
        return settle(matchId, result, m -> result.equals("X"));
    }

    /**
     * Won when the match's team wins by two goals or more.
     */
    public Match updateEuroHandicapMatchFTResult(Long matchId, String result) {
        return settle(matchId, result, m -> {
            int[] goals = Utils.goals(result);
            int margin = goals[0] - goals[1];
            return (m.getTeamId().getName().equals(m.getHomeTeam()) ? margin : -margin) >= 2;
        });
    }

    public Match updateDrawsHunterMatchFTResult(Long matchId, String result) {
        return updateDrawFiboMatchFTResult(matchId, result);
    }

    /**
     * Won on over 2.5 goals.
     */
    public Match updateGoalLinesMatchFTResult(Long matchId, String result) {
        return settle(matchId, result, m -> Integer.parseInt(result) >= 3);
    }

    /**
     * Won when both teams score and there are 3 goals or more.
     */
    public Match updateGoalsFestMatchFTResult(Long matchId, String result) {
        return settle(matchId, result, m -> {
            int[] goals = Utils.goals(result);
            return goals[0] > 0 && goals[1] > 0 && goals[0] + goals[1] >= 3;
        });
    }

    private Match settle(Long matchId, String result, Predicate<Match> won) {
        Match match = matchRepository.findById(matchId).orElseThrow();
        match.setBalance(won.test(match) ? 1 : -1);
        match.setFtResult(result);
        return matchRepository.save(match);
    }
}
