/*
 * Sets up the application for one shop: it sets the "schain" system property and registers its
 * payment-method types before the base startup runs, and it turns off the rate-app offer and the
 * action bar.
 */
package de.alrivel.android;

import de.alrivel.android.annotations.CoreAnnotation;
import de.alrivel.entity.PaymentMethod;

@CoreAnnotation(orderOrigin = 135, additionalReferer = "appstore-play", debugMask = 0)
public class FlyingPizzaApplication extends CustomApplication
{
	private static int[] paymentMethods =
		{
		PaymentMethod.PaymentMethodType.CASH.getType(), PaymentMethod.PaymentMethodType.EC.getType(), PaymentMethod.PaymentMethodType.MOBILETERMINAL.getType(), PaymentMethod.PaymentMethodType.MOBILETERMINALEC.getType(), PaymentMethod.PaymentMethodType.EC_V2.getType() };

	@Override
	public void onCreate()
	{
		// Both settings come before super.onCreate(), so they are already in place when the base
		// class creates its managers.
		System.setProperty("schain", "flying-pizza");
		CustomApplication.setSupportedPaymentMethods(paymentMethods);
		super.onCreate();
	}

	@Override
	public boolean getRateAppEnabled()
	{
		return false;
	}

	@Override
	public boolean getActionBarEnabled()
	{
		return false;
	}

}
