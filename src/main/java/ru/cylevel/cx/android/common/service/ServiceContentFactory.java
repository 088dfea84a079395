/*
 * Turns server logon extra data into a version-specific service content and builds the data sent
 * in the after-logon request. create wraps the bytes in a DataReader; readAndCreate reads a
 * RequestResult first and, on failure, saves a bad-data report and throws. On success it reads the
 * next level, whose leading int selects one of five content classes, and any other value raises
 * CxServiceContentUpdateRequiredException. getAfterLogonRequestData combines offline data, taken
 * from the live content or a cached file, with CRCs read from two cached files and a taximeter
 * flag. writeBadDataFile copies the cached file into the report at most once.
 */
package ru.cylevel.cx.android.common.service;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.cylevel.cx.android.common.data.BinaryRWHelper;
import ru.cylevel.cx.android.common.utils.CxLog;
import ru.cylevel.cx.android.gpsservice.GpsService;
import ru.cylevel.cx.android.taxi.driver.service.v1_0.ServiceContent_1_0;
import ru.cylevel.cx.android.taxi.driver.service.v1_1.ServiceContent_1_1;
import ru.cylevel.cx.android.taxi.driver.service.v1_2.ServiceContent_1_2;
import ru.cylevel.cx.android.taxi.driver.service.v1_3.ServiceContent_1_3;
import ru.cylevel.cx.android.taxi.driver.service.v1_4.ServiceContent_1_4;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;
import ru.cylevel.cx.crossplatform.taxi.data.AfterLogonRequestData;
import ru.cylevel.cx.crossplatform.taxi.data.BadDataReport;
import ru.cylevel.cx.crossplatform.utils.IOUtils;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.Func1;

public class ServiceContentFactory
{
	/**
	 * Reads the leading variable-length int of a cached file as its CRC; used for both the zones
	 * and parkings files.
	 */
	private static BinaryRWHelper.ReadAction<Integer> ACTION_READ_CRC = new BinaryRWHelper.ReadAction<Integer>()
	{
		@Override
		public Integer read(DataReaderLevel level_) throws IOException
		{
			return level_.readNInt();
		}
	};

	/**
	 * The stream is closed in finally, and a close error is only logged. Read errors are wrapped
	 * in CxException, while the post-logon result exception passes through unchanged.
	 */
	public static ApplicationServiceContent create(int applicationType_,
	                                               long role_,
	                                               String login_,
	                                               String password_,
	                                               String address1_,
	                                               String address2_,
	                                               String sessionID_,
	                                               byte[] extraData_,
	                                               CxMainService owner_) throws CxInvalidPostLogonRequestResult
	{
		if (extraData_ == null)
			throw new CxNullArgumentException("extraData_");

		ByteArrayInputStream stream = new ByteArrayInputStream(extraData_);
		try
		{
			DataReader reader = new DataReader();
			reader.setStream(stream);
			DataReaderLevel level = reader.get();
			return readAndCreate(applicationType_, role_, login_, password_, address1_, address2_, sessionID_, owner_, level);
		}
		catch (IOException e)
		{
			throw new CxException(e, "Unable to read logon extra data");
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				CxLog.w(e, "Error while closing stream");
			}
		}
	}

	private static ApplicationServiceContent readAndCreate(final int applicationType_,
	                                                       final long role_,
	                                                       final String login_,
	                                                       final String password_,
	                                                       final String address1_,
	                                                       final String address2_,
	                                                       final String sessionID_,
	                                                       final CxMainService owner_,
	                                                       final DataReaderLevel level_) throws IOException
	{
		RequestResult requestResult = new RequestResult(level_);
		if (!requestResult.isSuccess())
		{
			// The cached data is saved together with the rejected server response before throwing.
			writeBadDataFile(owner_, login_, address1_, address2_, requestResult);
			throw new CxInvalidPostLogonRequestResult(requestResult.errorMessage);
		}
		// The content level is the next level from the same reader, so the request result must be
		// read before it.
		final DataReaderLevel contentLevel = level_.getReader().get();
		if (contentLevel == null)
			throw new CxInvalidPostLogonRequestResult("Сервер не вернул информацию о текущем состоянии");

		// The version selects the class: for example, 2 creates ServiceContent_1_2. The
		// constructor reads the rest from contentLevel, which is released when the switch exits.
		final int contentVersion = contentLevel.readInt();

		try
		{
			switch (contentVersion)
			{
				case 0:
					return new ServiceContent_1_0(applicationType_,
					                              sessionID_,
					                              login_,
					                              address1_,
					                              address2_,
					                              password_,
					                              role_,
					                              contentVersion,
					                              contentLevel,
					                              owner_);

				case 1:
					return new ServiceContent_1_1(applicationType_,
					                              sessionID_,
					                              login_,
					                              address1_,
					                              address2_,
					                              password_,
					                              role_,
					                              contentVersion,
					                              contentLevel,
					                              owner_);

				case 2:
					return new ServiceContent_1_2(applicationType_,
					                              sessionID_,
					                              login_,
					                              address1_,
					                              address2_,
					                              password_,
					                              role_,
					                              contentVersion,
					                              contentLevel,
					                              owner_);

				case 3:
					return new ServiceContent_1_3(applicationType_,
					                              sessionID_,
					                              login_,
					                              address1_,
					                              address2_,
					                              password_,
					                              role_,
					                              contentVersion,
					                              contentLevel,
					                              owner_);

				case 4:
					return new ServiceContent_1_4(applicationType_,
					                              sessionID_,
					                              login_,
					                              address1_,
					                              address2_,
					                              password_,
					                              role_,
					                              contentVersion,
					                              contentLevel,
					                              owner_);
			}
		}
		finally
		{
			// Runs after the constructor returns or throws, and also for unknown versions before
			// the exception below.
			contentLevel.release();
		}

		// Reached only for versions other than 0 to 4.
		throw new CxServiceContentUpdateRequiredException();
	}

	public static byte[] getAfterLogonRequestData(CxMainService owner_, CxServiceLogonCallback callback_,
	                                              String address1_, String address2_, String login_, Boolean hasGPS_) throws IOException
	{
		AfterLogonRequestData argument = new AfterLogonRequestData(getOfflineData(owner_, address1_, address2_, login_));

		Integer zonesCRC = CachedDataUtils.readFromFile(owner_, "ZONES.dat", ACTION_READ_CRC);
		Integer parkingsCRC = CachedDataUtils.readFromFile(owner_, "PARKINGS.dat", ACTION_READ_CRC);
		ParamValue[] params = new ParamValue[]{
				new ParamValue("ZonesCRC", zonesCRC),
				new ParamValue("ParkingsCRC", parkingsCRC)
		};

		argument.Params = params;

		// When hasGPS_ is null, GpsService.check decides whether the request is marked as a
		// taximeter.
		argument.IsTaximeter = hasGPS_ == null ? GpsService.check(owner_) : hasGPS_.booleanValue();
		return BinaryRWHelper.write(argument);

	}

	/**
	 * Uses the live content's offline data when one exists. Otherwise it reads the cached file
	 * named from the addresses and login, which requires address1_.
	 */
	private static byte[] getOfflineData(CxMainService owner_, String address1_, String address2_, String login_)
	{
		ApplicationServiceContent serviceContent = owner_.getContent();
		if (serviceContent == null)
		{
			if (address1_ == null)
				throw new CxNullArgumentException("address1_");

			String fileName =
					CachedDataUtils.getCachedDataFileName(owner_, address1_, address2_, login_, true);
			return CachedDataUtils.readFromFile(owner_, fileName, new BinaryRWHelper.ReadAction<byte[]>()
			{
				@Override
				public byte[] read(DataReaderLevel level_) throws IOException
				{
					try
					{
						// Cached format: an int version, then a byte array. Only version 1 is
						// accepted; any other version or read error is logged and the reader
						// returns null.
						int versionActual = level_.readInt();
						boolean isValidVersion = versionActual == 1;
						if (!isValidVersion)
						{
							CxLog.w("Unable to load ServiceContent data: Unknown version: {0}, current version: {1}",
							        versionActual, 1);
						}

						else
							return level_.readByteArray();
					}
					catch (Exception e)
					{
						CxLog.w("ERROR to load ServiceContent data: {0}", e.getMessage());
					}
					return null;
				}
			});

		}
		else
			return serviceContent.getOfflineData();
	}

	/**
	 * Writes at most one report per cached file: it returns early when there is no cached file
	 * name, the report already exists, or the cached bytes cannot be read.
	 */
	public static void writeBadDataFile(Context owner_, String login_, String address1_, String address2_, final RequestResult response_)
	{
		String fileName = CachedDataUtils.getCachedDataFileName(owner_, address1_, address2_, login_, false);
		if (fileName == null)
			return;

		String targetFileName = CachedDataUtils.getBadDataFileName(fileName);

		File targetFile = owner_.getFileStreamPath(targetFileName);
		if (targetFile.exists())
			return;

		// Reads the whole cached file as raw bytes; on an IO error it returns null, which ends the
		// method below.
		byte[] data = CachedDataUtils.readFromFile(owner_, fileName, new Func1<FileInputStream, byte[]>()
		{
			@Override
			public byte[] perform(FileInputStream arg_)
			{
				try
				{
					return IOUtils.toByteArray(arg_);
				}
				catch (IOException e)
				{
					CxLog.w(e, "Unable to read ServiceContent data");
				}
				return null;
			}
		});

		if (data == null)
			return;

		CxLog.w("ServiceContent: Writing to \"bad data file\" " + targetFileName);
		try
		{
			// Write and close errors are only logged, never thrown, so readAndCreate still throws
			// its own exception afterwards.
			FileOutputStream fos = owner_.openFileOutput(targetFileName, Context.MODE_PRIVATE);
			try
			{
				BadDataReport report = new BadDataReport(response_.resultCode, response_.errorMessage, data);
				BinaryRWHelper.write(fos, report);
			}
			finally
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					CxLog.w(e, "Error while closing FileOutputStream");
				}
			}
		}
		catch (FileNotFoundException e)
		{
			CxLog.w(e, "Unable to save \"bad data file\". File not found");
		}
		catch (IOException e)
		{
			CxLog.w(e, "Unable to save \"bad data file\". IO error.");
		}
	}
}
