package com.daldatro.daldatro.main.frame;

/**
 * Receives the result of an asynchronous geocoding request; geocoding calls complete exactly once
 * per request.
 */
public interface CallbackGeocoding {
    /**
     * @brief  call when the geocoding is finish.
     * @param[in] result -> address from geocoding
     * @return void
     */
    void complete(String result);
}
