package com.obtalor.olimpia.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Declares no members; all behaviour comes from FirebaseInstanceIdService.
 */
public class OlimpiaPushInstanceIDService extends FirebaseInstanceIdService {
}
