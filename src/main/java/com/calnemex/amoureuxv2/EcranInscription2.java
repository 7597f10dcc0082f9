package com.calnemex.amoureuxv2;

import com.calnemex.amoureux.base.BaseActivity;

/**
 * Sign-up, step 2. Placeholder: the screen is written later.
 */
public class EcranInscription2 extends BaseActivity {
}
