package com.api.BetStrat.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import lombok.Data;

@Data
@Entity
public class Strategy {

    @Id
    private Long id;
}
