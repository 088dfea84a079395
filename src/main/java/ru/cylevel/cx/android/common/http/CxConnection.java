/*
 * Context each request holds; it exposes only a session ID.
 */
package ru.cylevel.cx.android.common.http;

public interface CxConnection
{

	public String getSessionID();

}
