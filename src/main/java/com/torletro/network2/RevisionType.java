/*
 * These are the keys under which RevisionState stores each revision value.
 */
package com.torletro.network2;

public enum RevisionType {
	Notice,
	Ranking,
	Template
}
