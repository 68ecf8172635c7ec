package com.torletro.mediacloud.auth;

enum PageState {
    /**
     * Starts the timeout and loads the cached or fetched URL.
     */
    LOADING, // Loading the sign-in page ({{signInUrl}}).
    LOAD_ERROR, // Cannot load the sign-in page.
    PAGE_LOADED, // Sign-in page has been loaded.
    SIGNING, // Retrieving the authentication credential and do authorization.
    SIGN_ERROR, // Authorization failed.
    /**
     * Terminal error; no retry offered.
     */
    API_DEPRECATED
}
