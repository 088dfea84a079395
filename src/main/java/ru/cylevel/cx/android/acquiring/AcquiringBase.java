/*
 * Holds the provider account and the UI content for one card payment. A subclass's Pay gets the
 * provider's answer and hands it to onPayResult. When the order is paid, onPayResult starts a
 * Taxi.CloseOrder call through the content, and in every case it then shows a dialog with the
 * outcome. Initialize must run before Pay, because onPayResult and the login and password getters
 * read the fields it sets.
 */
package ru.cylevel.cx.android.acquiring;

import java.text.MessageFormat;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.android.taxi.driver.ui.UIContent;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.taxi.driver.R;

/**
 * Оплата заказа банковской картой через платежного провайдера.<br/>
 * Создается AcquiringFactory по типу, который задает диспетчерская, и инициализируется данными
 * учетной записи у провайдера.
 */
public abstract class AcquiringBase
{
	/**
	 * Gives the activity for the result dialog and carries the close-order call; it stays null
	 * until Initialize.
	 */
	private UIContent _content;
	private String _login;
	private String _password;

	/**
	 * Called once, right after the factory has created the object, before any payment.
	 */
	public void Initialize(UIContent content_, String login_, String password_)
	{
		_content = content_;
		_login = login_;
		_password = password_;
	}

	/**
	 * Starts the payment of amount_ for the current order; the outcome is reported to the driver
	 * through the content.
	 */
	public abstract void Pay(double amount_, String description_);

	/**
	 * A paid order is closed as paid by card; an unpaid one stays open. Either way the driver sees
	 * the result.
	 */
	protected void onPayResult(boolean isPaid_, double amount_, String message_)
	{
		String text;
		if (isPaid_)
		{
			_content.startCall("Taxi.CloseOrder", 
					new ParamValue("IsPaid", Boolean.valueOf(true)), 
					new ParamValue("paidWithCard", true));
			// The 0.00 pattern keeps exactly two decimals and no grouping, so an amount of 150.5
			// is shown as 150.50.
			text = MessageFormat.format("Заказ оплачен картой: {0,number,0.00}", amount_);
		}
		else
			text = "Оплата картой не прошла, заказ не закрыт.\n" + message_;
		showResult(text);
	}

	private void showResult(String text_)
	{
		// A new dialog is built on the content's activity for every result. Only the OK button's
		// listener keeps a reference to it, so that it can dismiss it.
		final Dialog dialog = new Dialog(_content.getActivity());
		dialog.setTitle("Оплата картой");
		dialog.setContentView(R.layout.card_pay_result);
		((TextView) dialog.findViewById(R.id.payResultText)).setText(text_);
		// OK only closes the dialog; any close-order call has already been started above.
		dialog.findViewById(R.id.OkBtn).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v_)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	protected String getLogin()
	{
		return _login;
	}

	protected String getPassword()
	{
		return _password;
	}
}
