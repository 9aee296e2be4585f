package com.api.BetStrat.repository;

import com.api.BetStrat.entity.Match;
import com.api.BetStrat.entity.Team;
import java.util.List;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface MatchRepository extends JpaRepository<Match, Long> {

    @Query("SELECT m FROM Match m WHERE m.teamId = :team")
    List<Match> getMatchesByTeam(Team team);

    @Query("SELECT m FROM Match m WHERE m.ftResult IS NULL")
    List<Match> getOpenMatches();
}
