/*
 * An empty fragment type that adds nothing to BaseFragment.
 */
package com.evvobex.swipehqc;

public class CashPaymentFragment extends BaseFragment {
}
