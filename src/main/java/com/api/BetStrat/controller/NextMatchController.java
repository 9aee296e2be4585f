package com.api.BetStrat.controller;

import com.api.BetStrat.tasks.NextMatchTask;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/next-matches")
public class NextMatchController {

    @Autowired
    private NextMatchTask nextMatchTask;

    @GetMapping
    public List<Object> getNextMatches() {
        return nextMatchTask.getDataFromRedis();
    }

    @PostMapping("/goals-fest")
    public String triggerGoalsFestNextMatches() {
        return nextMatchTask.triggerKellyGoalsFestStrategiesNextMatch();
    }
}
