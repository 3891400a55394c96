/*
 * Builds and runs one console prompt that asks for free text, a password, or a choice from a menu
 * of options. The Builder collects a header, an instruction, a value type, a default and an option
 * map, and build passes them into a Prompt whose fields are final. Each prompt call formats the
 * message text, then picks a path by value type. Password types read through secure prompts and
 * return "@" plus the result of Passwords.goingOut. Other types loop until they get a non-empty,
 * legal answer or the default. getOptionSettings later maps a chosen key back to that option's
 * settings.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.cmdline.io.CommandPromptValue;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class Prompt {

	private static final String INDENT_2_SPACES = "  ";	
	private static final String NEW_LINE = "\n";
	
	private static final String DEFAULT_CHOICE = "1";
	private static final String NAME_PROMPT = "prompt";
	private static final String NAME_SECURE = "secure";
	private static final char LEFT_SQ_BRACKET = '[';
	private static final char RIGHT_SQ_BRACKET = ']';
	private static final char SPACE = ' ';
	
	private final Map<String,PromptOptions> optionsMap;
	private final Type valueType;
	private final Translatable headerInstruction;
	private final Translatable instruction;
	private final boolean isChooseOption;
	private final String defaultValue;
	
	private Prompt(final Translatable headerInstruction,final Translatable instruction,final Type valueType,final String defaultValue,final Map<String,PromptOptions> optionsMap)
	{
		this.headerInstruction=headerInstruction;
		this.instruction=instruction;
		this.valueType=valueType;
		this.defaultValue=defaultValue;
		this.optionsMap = optionsMap;
		// True once at least one option has been added. It switches the prompt into menu mode,
		// which changes the message layout, the fallback default ("1") and the legality check.
		this.isChooseOption = (optionsMap!=null && optionsMap.size()>0)? true : false;
	}
	
	public String prompt(CommandConsole console) throws IOException
	{
		// A null override and a zero maxLength mean the stored default is used and there is no
		// password length limit.
		return prompt(console,null,0);
	}
	
	/**
	 * prompt
	 * @param console
	 * @param maxLength for passwords
	 * @return
	 * @throws IOException
	 */
	public String prompt(CommandConsole console,int maxLength) throws IOException
	{
		return prompt(console,null,maxLength);
	}
	
	/**
	 * prompt, overrides the defaultValue for this prompt with 'overrideDefaultVal'
	 * @param console
	 * @param overrideDefaultVal
	 * @return
	 * @throws IOException
	 */	
	public String prompt(CommandConsole console,String overrideDefaultVal) throws IOException
	{
		return prompt(console,overrideDefaultVal, 0);
	}
	
	/**
	 * prompt, overrides the defaultValue for this prompt with 'overrideDefaultVal'
	 * @param console
	 * @param overrideDefaultVal
	 * @param maxLength for passwords
	 * @return
	 * @throws IOException
	 */	
	public String prompt(CommandConsole console,String overrideDefaultVal, int maxLength) throws IOException
	{
		// The message is rebuilt on every call from the header plus either the options or the
		// instruction.
		final String promptMessage = formatPromptMessage();
		final Translatable formattedPromptMessage =	Translatables.notTranslatable(promptMessage);
		
		// Both password paths ignore overrideDefaultVal, so no default is offered for secrets.
		if(Type.PASSWORD == valueType)
		{
		    return persistPasswordPrompt(console,formattedPromptMessage,maxLength);
		}
		else if(Type.TRANSIENT_PASSWORD == valueType)
		{
			return transientPasswordPrompt(console,formattedPromptMessage);
		}				
		else
		{
			return prompt(console,formattedPromptMessage,overrideDefaultVal);
		}		
	}
	
	/**
	 * Returns null when the prompt has no options or choice is null; otherwise it returns the
	 * key/value settings of the matching option.
	 */
	public Map<String,String> getOptionSettings(String choice)
	{
		Map<String,String> optionSettings = null;
		
		if(isChooseOption == true && choice != null)
		{
			PromptOptions optSettings = optionsMap.get(choice);
			if(optSettings == null)
			{
				// A second lookup with the input upper-cased and trimmed, so "a " finds an option
				// stored under "A".
				optSettings = optionsMap.get(choice.toUpperCase().trim());
			}
			optionSettings = optSettings.getOptions();
		}
		
		return optionSettings;
	}
	
	private String prompt(CommandConsole console, Translatable message, String overrideDefaultVal) throws IOException
	{
		// The override wins over the stored default. In menu mode with no stored default,
		// getDefaultValue supplies "1".
		final String defValue = (overrideDefaultVal != null) ? overrideDefaultVal : getDefaultValue();
		final boolean hasDefault = (defValue!=null);
		
		String value = null;
		
		final CommandPrompt.Builder<String> promptBuilder = CommandPrompt.builder(NAME_PROMPT,message,String.class);
		if(defValue!=null)
		{
			promptBuilder.defaultValue(defValue);
		}
		
		final CommandPrompt<String> settingPrompt = promptBuilder.build();

		// Repeats until value is non-empty. Blank input with a default takes the default, and
		// blank input without one asks again. Illegal input prints an error and is reset to "" to
		// force another round.
		while(NullOrEmpty.nullOrEmpty(value))
		{			
			CommandPromptValue<String> promptValue = console.get(settingPrompt);
			value = promptValue.get();
			
			if(value !=null)
			{
				value = value.trim();
			}
			
			if(NullOrEmpty.nullOrEmpty(value) && hasDefault)
			{
				// The default is substituted without going through isLegalValue, so it is returned
				// even if it is not an option key.
				value = defValue;
			}
			else if(!NullOrEmpty.nullOrEmpty(value) && !isLegalValue(value))
			{
				console.println(CommandMessages.from("ERR_INVALID_VALUE"));
				value = "";
			}
		}		
		
		return value;
	}

	/**
	 * Unlike prompt, this reads once, with no legality check and no retry, and it never
	 * substitutes the default itself. The default only reaches the prompt builder, so what blank
	 * input yields depends on the console.
	 */
	public String allowEmptyValuePrompt(CommandConsole console, String overrideDefaultVal) throws IOException
	{
		final String promptMessage = formatPromptMessage();
		final Translatable formattedPromptMessage = 
			Translatables.notTranslatable(promptMessage);

		final String defValue = (overrideDefaultVal != null) ? overrideDefaultVal : getDefaultValue();
		
		String value = null;
		
		final CommandPrompt.Builder<String> promptBuilder = CommandPrompt.builder(NAME_PROMPT,formattedPromptMessage,String.class);
		if(defValue!=null)
		{
			promptBuilder.defaultValue(defValue);
		}
		
		final CommandPrompt<String> settingPrompt = promptBuilder.build();

		CommandPromptValue<String> promptValue = console.get(settingPrompt);
		value = promptValue.get();
		
		value = value.trim();
		return value;
	}

	
	
	private String transientPasswordPrompt(CommandConsole console,Translatable message) throws IOException
	{
		// Uses the usedPassword variant and reads once, with no length check. The result is "@"
		// followed by the output of Passwords.goingOut.
		final CommandPrompt<char[]> securePrompt = CommandPrompt.usedPassword(NAME_SECURE,message);
		final CommandPromptValue<char[]> password = console.get(securePrompt);
		return "@"+Passwords.goingOut(String.valueOf(password.get()));
	}
	
	private String persistPasswordPrompt(CommandConsole console,Translatable message, int maxLength) throws IOException
	{
		boolean valid = false;
		int maxTries = 0;
		String pwd = null;
	    // Allows at most five attempts, and a maxLength of 0 turns the length check off. For
	    // example, with maxLength 8 a 10-character entry prints the error and counts as one try.
	    // After the fifth such entry the loop ends and an IOException is thrown.
	    while (!valid && maxTries < 5 ) {
	        final CommandPrompt<char[]> securePrompt = CommandPrompt.storedPassword(NAME_SECURE,message);
	        final CommandPromptValue<char[]> password = console.get(securePrompt);
	        pwd = String.valueOf(password.get());
	        if (maxLength != 0 && pwd.length() > maxLength) {
	            console.println(CommandMessages.from("ERR_PASSWORD_TOO_LONG", String.valueOf(maxLength)));
	        } else {
	            valid = true;
	            break;
	        }
	        maxTries++;
	    }
	    if (valid) {
	        String encrypt="@" + Passwords.goingOut(pwd);
            // Drops the local reference to the plain password before returning the prefixed value.
            pwd = null;
            return encrypt;
	    } else {
            pwd = null;
            throw new IOException(CommandMessages.getString("ERR_PASSWORD_MAX_TRIES"));    
	    }
	}
			
	private boolean isLegalValue(String value)
	{
		if(isChooseOption == true)
		{
			try
			{
				// The upper-cased, trimmed input is what gets looked up, so typing "b" matches key
				// "B". Numeric keys are unaffected by this.
				final String val = (value!=null) ? value.toUpperCase().trim() : value;				
				final boolean isLegal = optionsMap.containsKey(val);
				return isLegal;
			}
			catch(Exception e)
			{
				// Any exception from the lookup makes the value count as illegal, so the user is
				// asked again.
				return false;
			}
		}	
		else
		{
			// Free-text prompts accept any non-empty value.
			return true;
		}		
	}
	
	private String getDefaultValue()
	{
		// Menu prompts without an explicit default fall back to "1", the key that addOption gives
		// when it is the first option added.
		if(isChooseOption==true && NullOrEmpty.nullOrEmpty(defaultValue))
		{
			return DEFAULT_CHOICE;
		}
		else
		{
			return defaultValue;
		}
	}
	
	/**
	 * For example, header "Pick" with options First and Second gives "  Pick\n    [1] First\n
	 * [2] Second\n  Choose". In menu mode the instruction is not shown, and options appear in the
	 * order the map's key set yields them.
	 */
	private String formatPromptMessage()
	{
		
		final StringBuilder sb = new StringBuilder(50);
		
		String indent = INDENT_2_SPACES;
		
		if(headerInstruction != null)
		{
			sb.append(indent).append(headerInstruction).append(NEW_LINE);
			// Lines below a header are indented four spaces instead of two.
			indent = indent + INDENT_2_SPACES;
		}
		
		//build the prompt message
		if(isChooseOption)
		{
			for(String keyNum : optionsMap.keySet())
			{
				final PromptOptions setting = optionsMap.get(keyNum);
				final String message = setting.getMessage().toString();
				
				sb.append(indent)
				.append(LEFT_SQ_BRACKET)
				.append(keyNum)
				.append(RIGHT_SQ_BRACKET)
				.append(SPACE)
				.append(message).append(NEW_LINE);
			}
			// "Choose" always uses a two-space indent, even when a header pushed the options
			// further in.
			sb.append(INDENT_2_SPACES).append("Choose");
		}	
		else
		{
			sb.append(indent).append(instruction);
		}
		
		return sb.toString();
	}
	
	public static Builder builder() {
		return new Builder();
	}
	
	public enum Type {
		STRING,PASSWORD,TRANSIENT_PASSWORD
	}
	
	public static class Builder {
		
		public Prompt build()
		{
			// Builds the option map at this point, so options must be added before build is
			// called.
			return new Prompt(headerInstruction,instruct,valueType,defaultValue,optionsMap.build());
		}
		
		public Builder headingInstruction(final Translatable translationMessage) 
		{
			headerInstruction = translationMessage;
			return this;
		}
		
		public Builder instruction(final Translatable translationMessage) 
		{
			return instruction(translationMessage, Type.STRING);
		}
		
		public Builder instruction(final Translatable translationMessage,final Type valueType) 
		{
			instruct = translationMessage;
			// A null type falls back to STRING.
			this.valueType = (valueType==null) ? Type.STRING : valueType;

			return this;
		}	
		
		/**
		 * The letter key is stored exactly as given. When isDefault is true it becomes the
		 * default, and a later default setting replaces it.
		 */
		public Builder addAlphaOption(final String alphaOption, final Translatable translationMessage,final boolean isDefault,final String...keysValuePairs) {
			
			final PromptOptions optSettings = PromptOptions.builder().message(translationMessage).options(keysValuePairs).build();
			optionsMap.add(alphaOption,optSettings);
			
			if(isDefault)
			{
				defaultValue = alphaOption;
			}
			
			return this;
		}
		
		public Builder addOption(final Translatable translationMessage,final String...keysValuePairs) {
			return addOption(translationMessage,false,keysValuePairs);
		}
		
		public Builder addOption(final Translatable translationMessage,final boolean isDefault,final String...keysValuePairs) {
			// The key is the current map size plus one, and letter options count toward that size.
			// For example, after one addAlphaOption the next addOption gets key "2".
			final String numStr = Integer.toString((optionsMap.size()+1));
			
			final PromptOptions optSettings = PromptOptions.builder().message(translationMessage).options(keysValuePairs).build();
			optionsMap.add(numStr,optSettings);
			
			if(isDefault)
			{
				defaultValue = numStr;
			}
			
			return this;
		}

		/**
		 * Replaces any default set by earlier option calls, so the order of calls decides which
		 * default survives.
		 */
		public Builder defaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
			return this;
		}
		
		private final ImmutableMap.Builder<String, PromptOptions> optionsMap = Immutables.maps().builder();
		private Type valueType = Type.STRING;
		private String defaultValue = null;
		private Translatable headerInstruction;		
		private Translatable instruct;
	}
}
