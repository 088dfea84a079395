/*
 * Pays through CardPaymentService with the stored account and passes the paid flag and message it
 * returns to the base class, which closes the order and shows the result.
 */
package ru.cylevel.cx.android.acquiring;

import ru.cylevel.cx.stubs.acquiring.CardPaymentService;

/**
 * Acquiring type 1: payment through the provider's billing service with the merchant account
 * the dispatcher gives (Taxi.GetAcquiringLogin).
 */
public class ServiceAcquiring extends AcquiringBase
{
	@Override
	public void Pay(double amount_, String description_)
	{
		CardPaymentService.PaymentResult result = CardPaymentService.pay(getLogin(), getPassword(), amount_, description_);
		onPayResult(result.IsPaid, amount_, result.Message);
	}
}
