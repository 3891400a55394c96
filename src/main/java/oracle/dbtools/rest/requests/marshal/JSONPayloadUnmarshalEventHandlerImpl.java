/*
 * Unmarshals a request payload object into a map builder from property name to value. The object's
 * own braces and property names are handled here. Each property value is given to a delegate: the
 * first parameter handler that accepts the property name, or otherwise a shared default handler.
 * Tokens go to that delegate until it stops returning ACCEPTED. A PRODUCED result is stored under
 * the pending property name, and any other outcome just clears the delegate. Every delegate is
 * built with this handler as its scope provider.
 */
package oracle.dbtools.rest.requests.marshal;

import java.util.List;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

public class JSONPayloadUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler implements JSONPayloadUnmarshalEventHandler
{
	private final Maps maps;
	/**
	 * One instance serves every property that no parameter handler claims, and is reused for each
	 * in turn.
	 */
	private final JSONUnmarshalEventHandler defaultHandler;
	private final String impliedPayloadPropertyName;
	private ImmutableMap.Builder<String, Object> fields;
	private List<JSONParameterUnmarshalEventHandler> parameterHandlers;
	/**
	 * The delegate currently consuming a property value, or null between properties.
	 */
	private JSONUnmarshalEventHandler handler;

	/**
	 * Builds the default handler and each parameter handler against this instance's scope. Links
	 * are pruned in parameter handlers only when an implied payload property name is set.
	 */
	protected JSONPayloadUnmarshalEventHandlerImpl(boolean allowFragment, String impliedPayloadPropertyName, Maps maps,
			ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders)
	{
		super(allowFragment);
		this.maps = maps;
		this.fields = null;
		this.impliedPayloadPropertyName = impliedPayloadPropertyName;
		this.defaultHandler = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(this).build();
		ImmutableList.Builder<JSONParameterUnmarshalEventHandler> parameterHandlers = Immutables.lists().builder();
		for (JSONParameterUnmarshalEventHandler.Builder parameterHandlerBuilder: parameterHandlerBuilders)
		{
			parameterHandlers.add(parameterHandlerBuilder.scopeProvider(this).pruneLinks(this.impliedPayloadPropertyName == null? false: true).build());
		}
		this.parameterHandlers = parameterHandlers.build();
		this.handler = null;
	}

	/**
	 * Same setup as the allowFragment constructor, except that the superclass takes an outer scope
	 * provider.
	 */
	protected JSONPayloadUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, String impliedPayloadPropertyName, Maps maps,
			ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders)
	{
		super(scopeProvider);
		this.maps = maps;
		this.fields = null;
		this.impliedPayloadPropertyName = impliedPayloadPropertyName;
		this.defaultHandler = JSONDefaultUnmarshalEventHandlerImpl.builder().scopeProvider(this).build();
		ImmutableList.Builder<JSONParameterUnmarshalEventHandler> parameterHandlers = Immutables.lists().builder();
		for (JSONParameterUnmarshalEventHandler.Builder parameterHandlerBuilder: parameterHandlerBuilders)
		{
			parameterHandlers.add(parameterHandlerBuilder.scopeProvider(this).pruneLinks(this.impliedPayloadPropertyName == null? false: true).build());
		}
		this.parameterHandlers = parameterHandlers.build();
		this.handler = null;
	}

	/**
	 * A delegate is chosen only when none is active and the scope token is a property name, so the
	 * first value token after a name picks it. The property name token stays on the stack until
	 * rollup pops it.
	 */
	@Override
	public Acceptance accept(JSONToken event)
	{
		Acceptance acceptance = Acceptance.REJECTED;
		if ((handler == null) && (getScopeTokenType() == JSONToken.Type.PROPERTY_NAME))
		{
			String name = getScopeToken().propertyName();
			// The order of the list decides ties: the first handler that accepts the name wins.
			for (JSONParameterUnmarshalEventHandler parameterHandler: parameterHandlers)
			{
				if (parameterHandler.acceptsParameter(name))
				{
					handler = parameterHandler;
					break;
				}
			}
			if (handler == null)
			{
				handler = defaultHandler;
			}
		}
		if (handler != null)
		{
			acceptance = handler.accept(event);
			// ACCEPTED keeps the delegate for the next token. PRODUCED files its result under the
			// pending name. Anything else, such as REJECTED, drops the delegate and is returned to
			// the caller.
			switch (acceptance)
			{
			case ACCEPTED:
				break;
			case PRODUCED:
				acceptance = rollup(acceptance, handler.getResult());
				handler = null;
				break;
			default:
				handler = null;
				break;
			}
		}
		else
		{
			// Without a delegate, tokens go through the superclass, which handles the payload's
			// own braces and property names.
			acceptance = super.accept(event);
		}
		return acceptance;
	}

	/**
	 * Only object structure is expected here, because values are taken by delegates; a stray array
	 * or scalar at this level is REJECTED. START_OBJECT starts a fresh field builder from maps.
	 */
	protected Acceptance process(Acceptance acceptance, JSONToken event)
	{
		Object candidate = null;
		switch (event.type())
		{
		case START_OBJECT:
		{
			pushToken(event);
			fields = maps.builder();
		}
		break;
		case END_OBJECT:
		{
			if (hasToken()) // Should always be true!
			{
				popToken();
				// The result is the field builder itself, not a built map.
				candidate = fields;
				fields = null;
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
			acceptance = Acceptance.REJECTED;
			break;
		}
		acceptance = rollup(acceptance, candidate);
		return acceptance;
	}

	/**
	 * A produced value under a pending property name is added to fields and becomes ACCEPTED.
	 * Otherwise it becomes the result and stays PRODUCED.
	 */
	protected Acceptance rollup(Acceptance acceptance, Object candidate)
	{
		if (acceptance == Acceptance.PRODUCED)
		{
			if (getScopeTokenType() == JSONToken.Type.PROPERTY_NAME)
			{
				JSONToken name = popToken();
				fields.add(name.propertyName(), candidate);
				acceptance = Acceptance.ACCEPTED;
			}
			else
			{
				setResult(candidate);
			}
		}
		return acceptance;
	}

	@Override
	public String impliedPayloadPropertyName()
	{
		return impliedPayloadPropertyName;
	}

	public static JSONPayloadUnmarshalEventHandlerImpl.Builder builder()
	{
		return new JSONPayloadUnmarshalEventHandlerImpl.Builder();
	}

	public static class Builder implements JSONPayloadUnmarshalEventHandler.Builder
	{
		private Maps maps;
		private String impliedPayloadPropertyName;
		private boolean allowFragment = false;
		private JSONUnmarshalScopeProvider scopeProvider = null;
		/**
		 * With no parameter handler builders, every property value goes to the default handler.
		 */
		private ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders = Immutables.lists().empty();

		Builder()
		{

		}

		/**
		 * A non-null scopeProvider takes precedence; otherwise allowFragment is passed to the
		 * superclass.
		 */
		@Override
		public JSONPayloadUnmarshalEventHandler build()
		{
			if (scopeProvider != null)
			{
				return new JSONPayloadUnmarshalEventHandlerImpl(scopeProvider, impliedPayloadPropertyName, maps, parameterHandlerBuilders);
			}
			else
			{
				return new JSONPayloadUnmarshalEventHandlerImpl(allowFragment, impliedPayloadPropertyName, maps, parameterHandlerBuilders);
			}
		}

		@Override
		public JSONPayloadUnmarshalEventHandlerImpl.Builder maps(Maps maps)
		{
			this.maps = maps;
			return this;
		}

		@Override
		public JSONPayloadUnmarshalEventHandlerImpl.Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider)
		{
			this.scopeProvider = scopeProvider;
			this.allowFragment = false;
			return this;
		}

		@Override
		public JSONPayloadUnmarshalEventHandlerImpl.Builder allowFragment(boolean allowFragment)
		{
			this.allowFragment = allowFragment;
			this.scopeProvider = null;
			return this;
		}

		@Override
		public JSONPayloadUnmarshalEventHandlerImpl.Builder impliedPayloadPropertyName(String impliedPayloadPropertyName)
		{
			this.impliedPayloadPropertyName = impliedPayloadPropertyName;
			return this;
		}

		@Override
		public JSONPayloadUnmarshalEventHandlerImpl.Builder parameterHandlerBuilders(ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders)
		{
			this.parameterHandlerBuilders = parameterHandlerBuilders;
			return this;
		}
	}
}
