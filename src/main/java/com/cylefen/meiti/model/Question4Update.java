/*
 * Question subtype with no added members, used as the element type of the question list in
 * Course4Update.
 */
package com.cylefen.meiti.model;

public class Question4Update extends Question {
}
