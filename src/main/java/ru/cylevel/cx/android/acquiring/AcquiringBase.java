package ru.cylevel.cx.android.acquiring;

import ru.cylevel.cx.android.taxi.driver.ui.UIContent;

/**
 * Оплата заказа банковской картой через платежного провайдера.<br/>
 * Создается AcquiringFactory по типу, который задает диспетчерская, и инициализируется данными
 * учетной записи у провайдера.
 */
public abstract class AcquiringBase
{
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

	protected UIContent getContent()
	{
		return _content;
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
