/*
 * Pairs a user identifier with a user name.
 */
package com.braredex.client.settings.user;

public class User {

    UserId userId;

    String userName;
}
