package com.obtalor.olimpia.push;

import com.google.firebase.iid.r_2;

/**
 * Declares no members; all behaviour comes from r_2.
 */
public class OlimpiaPushInstanceIDService extends r_2 {
}
