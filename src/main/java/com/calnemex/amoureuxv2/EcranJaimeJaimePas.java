package com.calnemex.amoureuxv2;

import com.calnemex.amoureux.base.EcranTopLoggedActivity;

/**
 * Like / dislike screen. Placeholder: the screen is written later.
 */
public class EcranJaimeJaimePas extends EcranTopLoggedActivity {
}
