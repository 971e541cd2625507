package com.minonix.iportal.events;

/**
 * 订阅栏目有变化，需要重新读取订阅的栏目
 */
public class ColumnToRssEvent {
}
