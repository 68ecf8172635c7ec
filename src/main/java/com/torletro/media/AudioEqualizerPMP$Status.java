/*
 * Outcome of AudioEqualizerPMP.process, including a not-initialized result.
 */
package com.torletro.media;

enum AudioEqualizerPMP$Status
{
		PROCESS_OK,
		PROCESS_ERROR,
		NOT_INITIALED
	}
