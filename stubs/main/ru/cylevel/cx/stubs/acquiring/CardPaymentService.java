/*
 * Decides each payment locally: a missing login or a non-positive amount is refused first, then
 * the static flag alone chooses paid or unpaid.
 */
package ru.cylevel.cx.stubs.acquiring;

/**
 * Stand-in (stubs/main) for the client API of the card payment provider, an outside billing
 * service that is not rebuilt here. It charges no card: every payment is answered unpaid, unless
 * a test has called setAnswerPaid(true) itself.
 */
public final class CardPaymentService
{
	/**
	 * The provider's answer to one payment.
	 */
	public static final class PaymentResult
	{
		public final boolean IsPaid;
		public final String Message;

		PaymentResult(boolean isPaid_, String message_)
		{
			IsPaid = isPaid_;
			Message = message_;
		}
	}

	private static volatile boolean _answerPaid = false;

	private CardPaymentService()
	{
	}

	/**
	 * For tests only: the following payments are answered paid (true) or unpaid (false).
	 */
	public static void setAnswerPaid(boolean value_)
	{
		_answerPaid = value_;
	}

	/**
	 * Charges amount_ to the client's card for the merchant account login_. Without an account or
	 * with an amount that is not positive the payment is refused.
	 */
	public static PaymentResult pay(String login_, String password_, double amount_, String description_)
	{
		if (login_ == null || login_.length() == 0)
			return new PaymentResult(false, "Не задана учетная запись продавца");
		if (amount_ <= 0)
			return new PaymentResult(false, "Неверная сумма платежа");
		if (!_answerPaid)
			return new PaymentResult(false, "Платеж не подтвержден");
		return new PaymentResult(true, "Платеж подтвержден");
	}
}
