/*
 * Holds a single count, the only field of a vote result.
 */
package ru.pellario.android.entity;

/**
 * Результат голосования
 */

public class VoteAppItem {
    public int count;
}
