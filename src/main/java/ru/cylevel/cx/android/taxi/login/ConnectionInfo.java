/*
 * Holds one saved server connection profile (identity, credentials, two server addresses and
 * per-field edit modes) and converts it to and from a versioned binary record. The record carries
 * no field names, so write and read must list the fields in exactly the same order. create and
 * toByteArray route through BinaryRWHelper and rethrow IOException as CxException. The three mode
 * fields take the EDIT_MODE_ constants and decide both what isEditable reports and which parts
 * toString shows.
 */
package ru.cylevel.cx.android.taxi.login;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedObject;
import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;

public class ConnectionInfo implements BinarySerializable, NamedObject {

	/**
	 * write puts this first and read checks it. Any other value makes read throw, so a change to
	 * the field layout needs a new number and matching read logic.
	 */
	public static final int CURRENT_VERSION = 1;

	public static final int EDIT_MODE_ENABLE = 0;
	public static final int EDIT_MODE_DISABLE = 1;
	public static final int EDIT_MODE_HIDDEN = 2;

	/**
	 * Every field, ID included, comes from the stream, so no random ID is generated here.
	 */
	public ConnectionInfo(final DataReaderLevel level_) throws IOException {
		read(level_);
	}

	/**
	 * A fresh profile gets a random ID and all three modes editable. Every string field stays
	 * null.
	 */
	public ConnectionInfo() {
		ID = UUID.randomUUID();
		LoginMode = EDIT_MODE_ENABLE;
		PasswordMode = EDIT_MODE_ENABLE;
		AddressMode = EDIT_MODE_ENABLE;
	}

	public UUID ID;
	public String Name;
	public String Login;
	public String Password;
	public String Server1;
	public String Server2;
	public int LoginMode;
	public int PasswordMode;
	public int AddressMode;
	public boolean UseAllServersForReconnect;
	public String SettingsPassword;

	/**
	 * Only EDIT_MODE_ENABLE counts as editable. Both DISABLE and HIDDEN return false.
	 */
	public boolean isEditable(final int mode_) {
		return mode_ == EDIT_MODE_ENABLE;
	}

	@Override
	public String getName() {
		return toString();
	}

	/**
	 * A non-blank Name is returned as is. Otherwise Login is used, then the first non-blank
	 * server, each skipped when its mode is HIDDEN. A server match replaces the login text rather
	 * than appending to it. When nothing applies, a fixed label is returned.
	 */
	@Override
	public String toString() {
		String result;
		if (isNotEmpty(Name)) {
			result = Name;
		} else {
			result = null;
			if (isNotEmpty(Login) && LoginMode != EDIT_MODE_HIDDEN) {
				result = Login + " ";
			}
			if (isNotEmpty(Server1) && AddressMode != EDIT_MODE_HIDDEN) {
				result = Server1 + " ";
			} else if (isNotEmpty(Server2) && AddressMode != EDIT_MODE_HIDDEN) {
				result = Server2 + " ";
			}
			if (result == null) {
				result = "Подключение";
			}
		}
		return result;
	}

	/**
	 * Whitespace-only strings count as empty.
	 */
	private boolean isNotEmpty(final String value_) {
		return value_ != null && value_.trim().length() > 0;
	}

	public void read(final DataReaderLevel level_) throws IOException {
		int version = level_.readInt();
		if (version != CURRENT_VERSION) {
			throw new CxInvalidOperationException("ConnectionInfo version {0} is not supported", version);
		}
		// A null string gives a null ID. A non-null string that is not a valid UUID makes
		// UUID.fromString throw.
		String strID = level_.readString();
		ID = strID == null ? null : UUID.fromString(strID);
		Name = level_.readString();
		Login = level_.readString();
		Password = level_.readString();
		Server1 = level_.readString();
		Server2 = level_.readString();
		LoginMode = level_.readInt();
		PasswordMode = level_.readInt();
		AddressMode = level_.readInt();
		UseAllServersForReconnect = level_.readBool();
		SettingsPassword = level_.readString();
	}

	/**
	 * Reads into this existing object instead of building a new one. The finally block resets the
	 * reader and closes the stream even when reading throws.
	 */
	public void read(final byte[] data_) throws IOException {
		ByteArrayInputStream stream = null;
		DataReader reader = null;
		try {
			stream = new ByteArrayInputStream(data_);
			reader = new DataReader();
			reader.setStream(stream);
			read(reader.get());
		} finally {
			reader.reset();
			stream.close();
		}
	}

	public byte[] toByteArray() {
		try {
			return BinaryRWHelper.write(this);
		} catch (IOException e) {
			throw new CxException(e, "Error while writing ConnectionInfo data");
		}
	}

	@Override
	public boolean write(final DataWriterLevel level_) throws IOException {
		level_.putInt(CURRENT_VERSION);
		// A null ID is written as a null string, which read turns back into a null ID.
		level_.putString(ID == null ? null : ID.toString());
		level_.putString(Name);
		level_.putString(Login);
		level_.putString(Password);
		level_.putString(Server1);
		level_.putString(Server2);
		level_.putInt(LoginMode);
		level_.putInt(PasswordMode);
		level_.putInt(AddressMode);
		level_.putBool(UseAllServersForReconnect);
		level_.putString(SettingsPassword);
		return true;
	}

	/**
	 * Shared stateless callback that lets BinaryRWHelper build each new instance through the
	 * stream constructor.
	 */
	private static BinaryRWHelper.ReadAction<ConnectionInfo> _readerCreate = new BinaryRWHelper.ReadAction<ConnectionInfo>() {
		@Override
		public ConnectionInfo read(final DataReaderLevel level_) throws IOException {
			return new ConnectionInfo(level_);
		}
	};

	public static ConnectionInfo create(final byte[] data_) {
		try {
			return BinaryRWHelper.read(data_, _readerCreate);
		} catch (IOException e) {
			throw new CxException(e, "Error while creating ConnectionInfo from buffer");
		}
	}

	/**
	 * The copy keeps this profile's ID, because copyTo overwrites the random one the constructor
	 * assigned.
	 */
	public ConnectionInfo copy() {
		ConnectionInfo result = new ConnectionInfo();
		copyTo(result);
		return result;
	}

	/**
	 * Copies field values by reference. The strings and the UUID are immutable, so sharing them is
	 * harmless.
	 */
	public void copyTo(ConnectionInfo result) {
		result.ID = ID;
		result.Name = Name;
		result.Login = Login;
		result.Password = Password;
		result.Server1 = Server1;
		result.Server2 = Server2;
		result.LoginMode = LoginMode;
		result.PasswordMode = PasswordMode;
		result.AddressMode = AddressMode;
		result.SettingsPassword = SettingsPassword;
		result.UseAllServersForReconnect = UseAllServersForReconnect;
	}
}
