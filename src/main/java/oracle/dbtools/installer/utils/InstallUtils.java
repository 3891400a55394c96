package oracle.dbtools.installer.utils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * 
 *	Common utils used by multiple classes within install.
 *
 * 
 */

public class InstallUtils
{

	/*
	 * Boolean method to determine if the installation type indicates install should be in silent mode.
	 */
	public static boolean isSilentMode(Map<String, String> params)
	{
		String installType = params.get("install.type");
		// A missing or empty install.type counts as silent. params itself must be non-null.
		if (NullOrEmpty.nullOrEmpty(installType)
				|| "install.simple".equals(installType))
		{
			return true;
		}
		return false;
	}

	/*
	 * Boolean method to determine if install mode set to interactive. 
	 */
	public static boolean isInteractiveMode(Map<String, String> params)
	{
		String mode = params.get("install.mode");
		// Only the exact value "install.interactive" counts. A missing key gives false.
		if ("install.interactive".equals(mode))
		{
			return true;
		}
		return false;

	}

	/**
	 * The Version Utility class will retrieve the Product Name and Version of the jar 
	 * that is currently in use.
	 *
	 * @return String of the product name followed by the version.
	 */
	public static String getProductNameVersion()
	{
		Version version = Version.INSTANCE;

		return version.getProductName() + " " + version.getVersion();

	}

	/**
	 * Surround a string with double quotation marks.
	 * 
	 * @param textToQuote - string to surround.
	 * @return - textToQuote with leading and trailing double quotes.
	 */
	public static String enquote(String textToQuote)
	{
		// Embedded quotes are not escaped, and a null argument yields "\"null\"".
		return "\"" + textToQuote + "\"";
	}

	/*
	 * If the folder exists, check that it is a directory and writable. If those checks pass, return TRUE.
	 * 
	 * If the folder is not a directory or is not writeable, then print error message and return FALSE.
	 * 
	 * If the folder does not exist, create it and return TRUE.
	 */
	public static boolean validateCreateFolder(CommandConsole console, Log log, String fldr)
			throws IOException
	{
		/*
		 * A missing/blank folder name is invalid - return false.
		 */
		if (NullOrEmpty.nullOrEmpty(fldr))
		{
			return false;
		}

		Path folder = Paths.get(fldr);
		// Both checks are taken before the existence test. For a path that does not exist, both
		// are false, and the exists branch below is skipped.
		boolean isDirectory = Files.isDirectory(folder);
		boolean canWrite = java.nio.file.Files.isWritable(folder);

		/*
		 * If the folder already exists, ensure it is a folder and is writable.
		 * 
		 * If it is not a folder or not writeable then display an error message and return false. 
		 * 
		 * Otherwise it is okay, no need to create it so just return true.
		 */
		if (Files.exists(folder))
		{
			/*
			 * Exists and is a folder and writeable.
			 */
			if (isDirectory && canWrite)
			{
				// Folder exists and has write access, it is okay.
				return true;
			}

			/*
			 * Exists, but is not a folder. Return error message to that effect.
			 */
			if (!isDirectory)
			{
				// When no console is given, log must be non-null or the warning throws.
				if (console != null)
				{
					console.println(
							InstallCommandLineMessages.from("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
				}
				else
				{
					log.warning(
							InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
				}
			}
			else if (!canWrite)
			{
				/*
				 * Exists and is a folder, but we do not have "write" access.
				 */
				if (console != null)
				{
					console.println(InstallCommandLineMessages.from("ERR_FOLDER_NOT_WRITABLE",
							folder.toAbsolutePath()));
				}
				else
				{
					log.warning(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE",
							folder.toAbsolutePath()));
				}
			}
			// Reached only when the path exists but is not a writable directory. One of the two
			// messages above has already been reported.
			return false;
		}

		/*
		 * Folder does not exist, so create it.
		 */
		Files.mkdirs(folder);

		/*
		 * Confirm the new folder was created with a console message.
		 */
		if (console != null)
		{
			console.println(InstallCommandLineMessages.from("INFO_FOLDER_CREATED",
					folder.toAbsolutePath()));
		}
		else
		{
			// The new folder is reported as created without re-checking that it is writable.
			log.info(InstallCommandLineMessages.format("FOLDER_CREATED", folder.toAbsolutePath()));
		}

		/*
		 * Just return true as folder is now created.
		 */
		return true;
	}

	/**
	 * Check if has a Windows drive letter with a leading "/".
	 * 
	 * e.g. Check that "/c:/dev/" contains "/c:/".
	 * @param path - string to check for a leading "/" followed by a drive letter followed by ":/".
	 * @return true if an match is found else false.
	 */
	public static boolean hasSlashDriveLetter(String path)
	{
		/*
		 * If less than 4 characters long, then exit with false.
		 */
		if (path.length() < 4)
		{
			return false;
		}

		/*
		 * Check each character in the string is the correct character.
		 */
		if ((path.charAt(0) == '/') && (path.charAt(2) == ':')
				&& (path.charAt(3) == '/')
				&& Character.isLetter(path.charAt(1)))
		{
			return true;
		}

		/*
		 * Did not match a Windows drive letter with a leading "/".
		 */
		return false;
	}



	/**
	 * Look at the keys and values in the Map and display them for debugging purposes.
	 * 
	 * @param paramsMap
	 * @param header - A header text field to know what stage in the install flow this is being done at.
	 */
	public static void lookValues(Log log, Map<String, String> paramsMap, String header)
	{
		// All work, including the sorted copy, is skipped unless FINE is enabled.
		if (log.isLoggable(Level.FINE))
		{
			// Header comes in when being invoked to describe when in the flow this is and what Map is being examined.
			log.fine("\n------- Displaying results for " + header);

			if (paramsMap == null)
			{
				log.fine("Map is null");
				return;
			}
			log.fine("Total Map size: " + paramsMap.size());

			// If the map has no values, return.
			if (paramsMap.isEmpty())
			{
				return;
			}
		
			// If there are entries in the Map, show the key/value pairs.

			/*
			 * Copy the entries in to a TreeMap so they are sorted.
			 */
			Map<String, String> settingMap = new TreeMap<>();
			// A TreeMap with natural ordering throws on a null key, so paramsMap must not contain
			// one.
			for (String name : paramsMap.keySet())
			{
				settingMap.put(name, paramsMap.get(name));
			}

			/*
			 * Loop through each entry and extract key and value.
			 */
			for (String key : settingMap.keySet())
			{
				/*
				 * If the key ends with ".password", don't show password.
				 */
				if (key.endsWith(".password"))
				{
					log.fine(key + " = *****");
				}
				else
				{
					/*
					 * Show key/value pair.
					 */
					log.fine(key + " = " + settingMap.get(key));
				}
			}
		}
	}

}
