package kz.garnevel.mobile_client;

import r8.f_2;

/**
 * Has no members of its own; all behaviour is inherited from f_2.
 */
public final class MainActivity extends f_2 {

}
