/*
 * Names the two authentication modes: signing in or registering an account.
 */
package us.calvozo.livelearn.ui

enum class AuthMode { SignIn, Register }
