package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Strategy;
import com.api.BetStrat.entity.Team;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface TeamRepository extends JpaRepository<Team, Long> {

    @Query("SELECT t FROM Team t WHERE t.strategyId = :strategy")
    List<Team> getTeamsByStrategy(Strategy strategy);

    @Query("SELECT t FROM Team t WHERE t.name = :name AND t.strategyId = :strategy")
    Team getTeamByNameAndStrat(String name, Strategy strategy);

    default Team saveTeam(Team team) {
        return save(team);
    }
}
