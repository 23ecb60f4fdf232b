// Stand-in for the RevenueCat billing SDK (not available here): the log levels that Purchases takes.
package com.revenuecat.purchases;

public enum LogLevel {
    DEBUG, INFO
}
