/*
 * Holds a login outcome: a status that starts as FAILURE, plus extended result texts.
 */
package com.sylavex.common.client.model;

import java.util.ArrayList;
import java.util.List;

public class LoginResponse {

    public GlobalStatus globalStatus = GlobalStatus.FAILURE;
    public final List<String> extendedResultList = new ArrayList<>();
}
