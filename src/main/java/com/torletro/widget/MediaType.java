/*
 * Three media kinds; only Music makes search filtering also match artists and albums.
 */
package com.torletro.widget;

enum MediaType
{
	Video, Music, Photo;
}
