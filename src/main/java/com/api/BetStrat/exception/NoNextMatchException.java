package com.api.BetStrat.exception;

public class NoNextMatchException extends RuntimeException {
}
