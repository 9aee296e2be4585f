package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import java.util.Date;
import lombok.Data;

@Data
@Entity
public class Match {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "team_id")
    private Team teamId;

    private Date date;

    private String homeTeam;

    private String awayTeam;

    private String season;

    private String competition;

    private String betType;

    // Full-time result written by the settlement; null while the match is open.
    private String ftResult;

    private int seqLevel;

    private double balance;

    private double bankrollPercentage;
}
