/*
 * Lists the player kinds; STREAM is the only one.
 */
package com.ixlevan.usanews;

public enum PlayerType { STREAM }
