/*
 * Checks that an SSDP request is split into start line and headers, that it serializes and
 * reparses as a plain SsdpPacket unchanged, and that a start line with no protocol version is
 * refused with BAD_REQUEST.
 */
package com.torletro.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SsdpRequestTest {

	@Test
	public void parsesMSearchHeadersAndFormatsThemBack() throws Exception {
		SsdpRequest request = new SsdpRequest("M-SEARCH * HTTP/1.1\r\nHost: 239.255.255.250:1900\r\n"
				+ "Man: \"ssdp:discover\"\r\nST: upnp:rootdevice\r\n\r\n");
		assertEquals("M-SEARCH * HTTP/1.1", request.getStartLine());
		assertEquals("upnp:rootdevice", request.getHeader("ST"));
		assertEquals("\"ssdp:discover\"", request.getHeader("MAN"));
		// Sent as "Man" but found only as "MAN": header names are stored upper-cased, so lookups
		// must use upper case.
		assertNull(request.getHeader("Man"));

		SsdpPacket again = new SsdpPacket(request.serialize());
		assertEquals(request.getStartLine(), again.getStartLine());
		assertEquals(request.headers, again.headers);
	}

	@Test
	public void refusesAStartLineWithoutVersion() {
		SsdpException e = assertThrows(SsdpException.class, () -> new SsdpRequest("NOTIFY *\r\nNT: x\r\n\r\n"));
		assertEquals(SsdpErrorCode.BAD_REQUEST, e.errorCode);
	}
}
