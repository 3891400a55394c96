/*
 * Builds plain Java values from a stream of JSON tokens: objects become LinkedLists of NamedValue,
 * arrays become ArrayLists, and scalars become Boolean, number, String, timestamp or null. Two
 * stacks work together. The inherited token stack records the open object, array or pending
 * property name, and valueStack holds the containers being filled. Each completed value goes
 * through rollup, which either adds it to the enclosing container or makes it the handler's
 * result.
 */
package oracle.dbtools.rest.requests.marshal;

import java.util.ArrayList;
import java.util.LinkedList;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.NamedValue;

public class JSONDefaultUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler
{
	/**
	 * Holds open containers, innermost on top, pushed together with their START token so that
	 * END_OBJECT and END_ARRAY pop both in step.
	 */
	private final LinkedList<Object> valueStack;

	private JSONDefaultUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider)
	{
		super(scopeProvider);
		this.valueStack = new LinkedList<>();
	}

	private JSONDefaultUnmarshalEventHandlerImpl(boolean allowFragment)
	{
		super(allowFragment);
		this.valueStack = new LinkedList<>();
	}

	/**
	 * Container starts and property names are only pushed, so the incoming acceptance passes
	 * through unchanged; ends and scalars produce a candidate and mark it PRODUCED for rollup.
	 */
	@Override
	protected Acceptance process(Acceptance acceptance, JSONToken event)
	{
		Object candidate = null;
		switch (event.type())
		{
		case START_OBJECT:
		{
			pushValue(new LinkedList<>());
			pushToken(event);
		}
		break;
		case END_OBJECT:
		{
			if (hasToken()) // Should always be true!
			{
				popToken();
				candidate = popValue();
				acceptance = Acceptance.PRODUCED;
			}
		}
		break;
		case START_ARRAY:
		{
			pushValue(new ArrayList<>());
			pushToken(event);
		}
		break;
		case END_ARRAY:
		{
			if (hasToken()) // Should always be true!
			{
				popToken();
				candidate = popValue();
				acceptance = Acceptance.PRODUCED;
			}
		}
		break;
		case PROPERTY_NAME:
		{
			pushToken(event);
		}
		break;
		default:
		{
			candidate = extractValue(event);
			acceptance = Acceptance.PRODUCED;
		}
		break;
		}
		acceptance = rollup(acceptance, candidate);
		return acceptance;
	}

	/**
	 * A produced value goes into the enclosing container and becomes ACCEPTED, or becomes the
	 * result and stays PRODUCED. For example, with {"a":[1]}, 1 sees START_ARRAY on top and is
	 * added to the list. On END_ARRAY, "a" is on top, so NamedValue("a",[1]) joins the object's
	 * list. On END_OBJECT no token remains, so the list becomes the result.
	 */
	protected Acceptance rollup(Acceptance acceptance, Object candidate)
	{
		if (acceptance == Acceptance.PRODUCED)
		{
			if (hasToken())
			{
				if (peekToken().type() == JSONToken.Type.PROPERTY_NAME)
				{
					JSONToken name = popToken();
					candidate = new NamedValue(name.propertyName(), candidate);
					if (hasValue())
					{
						((LinkedList<NamedValue>) peekValue()).add((NamedValue) candidate);
						acceptance = Acceptance.ACCEPTED;
					}
					else
					{
						// A named value with no open container is still wrapped before it becomes
						// the result.
						setResult(candidate);
					}
				}
				else if (hasValue())
				{
					((ArrayList<Object>) peekValue()).add(candidate);
					acceptance = Acceptance.ACCEPTED;
				}
				else
				{
					setResult(candidate);
				}
			}
			else
			{
				setResult(candidate);
			}
		}
		return acceptance;
	}

	/**
	 * Any token that is not a scalar value fails the request as a bad request.
	 */
	protected Object extractValue(JSONToken token)
	{
		JSONToken.Type tokenType = token.type();
		switch (tokenType)
		{
		case BOOLEAN_VALUE:
		{
			return token.booleanValue();
		}
		case NUMERIC_VALUE:
		{
			return token.numberValue();
		}
		case STRING_VALUE:
		{
			String text = token.stringValue();
			Object value = text;
			// Strings that Timestamps recognises are returned as timestamp objects, and all other
			// strings are returned unchanged.
			if (Timestamps.isTimestamp(text))
			{
				value = Timestamps.toTimestamp(text);
			}
			return value;
		}
		case NULL_VALUE:
		{
			return null;
		}
		default:
		{
			throw new BadRequestException(
					Reason.reason("json", new TranslatableMessage(HttpMessages.class, "JSONPayload.0", "Expected a value but got: ", tokenType)));
		}
		}
	}

	protected void pushValue(Object value)
	{
		valueStack.push(value);
	}

	protected Object peekValue()
	{
		return valueStack.peek();
	}

	protected Object popValue()
	{
		return valueStack.pop();
	}

	protected boolean hasValue()
	{
		return !valueStack.isEmpty();
	}

	public static JSONDefaultUnmarshalEventHandlerImpl.Builder builder()
	{
		return new JSONDefaultUnmarshalEventHandlerImpl.Builder();
	}

	/**
	 * scopeProvider and allowFragment are exclusive: each setter clears the other, so the last
	 * call decides which constructor build uses.
	 */
	public static class Builder implements JSONUnmarshalEventHandler.Builder
	{
		private boolean allowFragment = false;
		private JSONUnmarshalScopeProvider scopeProvider = null;

		Builder()
		{

		}

		@Override
		public JSONUnmarshalEventHandler build()
		{
			if (scopeProvider != null)
			{
				return new JSONDefaultUnmarshalEventHandlerImpl(scopeProvider);
			}
			else
			{
				return new JSONDefaultUnmarshalEventHandlerImpl(allowFragment);
			}
		}

		@Override
		public JSONDefaultUnmarshalEventHandlerImpl.Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider)
		{
			this.scopeProvider = scopeProvider;
			this.allowFragment = false;
			return this;
		}

		@Override
		public JSONDefaultUnmarshalEventHandlerImpl.Builder allowFragment(boolean allowFragment)
		{
			this.allowFragment = allowFragment;
			this.scopeProvider = null;
			return this;
		}
	}
}
