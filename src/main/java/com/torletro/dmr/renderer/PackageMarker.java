package com.torletro.dmr.renderer;

/**
 * Declares no members and carries no state or behaviour.
 */
final class PackageMarker
{
	/* This class has no code */
}
