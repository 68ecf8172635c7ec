/*
 * Declares three layout kinds: UNKNOWN, PHD and PDR.
 */
package com.torletro.layout;

enum LayoutType
{
    UNKNOWN,
    
    PHD,

    PDR;
}
