/*
 * Holds the settings a resource generator uses: route pattern, source type, pagination, allowed
 * origins, parameters, content, etag handling, editability, description and resource bundle. All
 * fields are final and set once from a self-typed Builder. modify() seeds a new Builder from an
 * existing instance, so a changed copy is made by editing that builder and calling build(). The
 * constructor also generates name-to-alias mappings for the parameters. getAlias then answers from
 * those mappings, and toString uses them to print each parameter.
 */
package oracle.dbtools.rest.resource.generator;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasProvider;
import oracle.dbtools.common.aliasing.Aliasable;
import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.objects.ImmutableBean;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.servlet.EntityTags.EntityTagType;
import oracle.dbtools.rest.resource.modules.ResourceHandlerContent;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;

public class ResourceGeneratorMetadata implements ImmutableBean, AliasProvider
{
  /**
   * The parameter map comes from the builder's map builder. The alias mappings are generated once
   * here from that map's values, so they cover exactly the parameters this instance holds.
   */
  protected ResourceGeneratorMetadata(Builder<? extends Builder<?>> builder)
  {
    this.pattern = builder.pattern;
    this.sourceType = builder.sourceType;
    this.pagination = builder.pagination;
    this.allowedOrigins = builder.allowedOrigins;
    this.parameters =  builder.parameters.build();
    this.content = builder.content;
    this.editable = builder.editable;
    this.etag = builder.etag;
    this.etagType = builder.etagType;
    this.describedBy = builder.describedBy;
    this.parameterAliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(
      AliasingGenerator.NAME2ALIASING, this.parameters.values());
    this.resourceBundle = builder.resourceBundle;
  }
  
  private final Set<String> allowedOrigins;
  private final ResourceHandlerContent content;
  private final String describedBy;
  private final boolean editable;
  private final String etag;
  private final EntityTagType etagType;
  private final PaginationMetadata pagination;
  /**
   * Maps parameter names to their generated aliases. Only getAlias reads it, through
   * AliasingGenerator.getAlias.
   */
  private final Map<String,String> parameterAliasing;
  private final Map<String,ResourceGeneratorParameter> parameters;
  private final RoutePattern pattern;
  private final String resourceBundle;
  private final String sourceType;

  public Iterable<String> allowedOrigins()
  {
    return this.allowedOrigins;
  }

  public ResourceHandlerContent content()
  {
    return this.content;
  }

  public String describedBy()
  {
    return this.describedBy;
  }

  public boolean editable()
  {
    return this.editable;
  }

  /**
   * Compares content, editable, etag, etagType, pagination, parameters, pattern and sourceType,
   * with null matching only null. allowedOrigins, describedBy and resourceBundle are left out, the
   * same fields hashCode leaves out. Both objects must have exactly the same runtime class, so a
   * subclass instance never equals a base instance.
   */
  @Override
  public boolean equals(final Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (this.getClass() != obj.getClass())
    {
      return false;
    }
    ResourceGeneratorMetadata other = (ResourceGeneratorMetadata) obj;
    if (this.content == null)
    {
      if (other.content != null)
      {
        return false;
      }
    }
    else if (!this.content.equals(other.content))
    {
      return false;
    }
    if (this.editable != other.editable)
    {
      return false;
    }
    if (this.etag == null)
    {
      if (other.etag != null)
      {
        return false;
      }
    }
    else if (!this.etag.equals(other.etag))
    {
      return false;
    }
    if (this.etagType == null)
    {
      if (other.etagType != null)
      {
        return false;
      }
    }
    else if (!this.etagType.equals(other.etagType))
    {
      return false;
    }
    if (this.pagination == null)
    {
      if (other.pagination != null)
      {
        return false;
      }
    }
    else if (!this.pagination.equals(other.pagination))
    {
      return false;
    }
    if (this.parameters == null)
    {
      if (other.parameters != null)
      {
        return false;
      }
    }
    else if (!this.parameters.equals(other.parameters))
    {
      return false;
    }
    if (this.pattern == null)
    {
      if (other.pattern != null)
      {
        return false;
      }
    }
    else if (!this.pattern.equals(other.pattern))
    {
      return false;
    }
    if (this.sourceType == null)
    {
      if (other.sourceType != null)
      {
        return false;
      }
    }
    else if (!this.sourceType.equals(other.sourceType))
    {
      return false;
    }
    return true;
  }

  public String etag()
  {
    return this.etag;
  }

  public EntityTagType etagType()
  {
    return this.etagType;
  }

  /**
   * Answers only for a parameter that is the very same object stored under its name in this
   * instance (identity, not equals). Any other Aliasable, or an equal but distinct parameter,
   * raises IllegalArgumentException carrying its name.
   */
  @Override
  public String getAlias(Aliasable aliasable)
  {
    if (aliasable instanceof ResourceGeneratorParameter)
    {
      ResourceGeneratorParameter param = this.parameters.get(aliasable.name());
      if (aliasable == param)
      {
        return AliasingGenerator.getAlias(this.parameterAliasing, param.name());
      }
    }

    throw new IllegalArgumentException(aliasable.name());
  }

  /**
   * Mixes the same eight fields that equals compares, keeping equal objects' hash codes equal. The
   * boolean contributes 1231 or 1237, the same values Boolean.hashCode uses.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.content == null) ? 0 : this.content.hashCode());
    result = prime * result + (this.editable ? 1231 : 1237);
    result = prime * result + ((this.etag == null) ? 0 : this.etag.hashCode());
    result = prime * result + ((this.etagType == null) ? 0 : this.etagType.hashCode());
    result = prime * result + ((this.pagination == null) ? 0 : this.pagination.hashCode());
    result = prime * result + ((this.parameters == null) ? 0 : this.parameters.hashCode());
    result = prime * result + ((this.pattern == null) ? 0 : this.pattern.hashCode());
    result = prime * result + ((this.sourceType == null) ? 0 : this.sourceType.hashCode());
    return result;
  }

  public ResourceGeneratorParameter impliedRootParameter()
  {
    return null;
  }

  /**
   * Returns a builder already holding every value of this instance, so callers change only what
   * differs and build a new object.
   */
  public Builder<?> modify()
  {
    return builder(this);
  }

  public PaginationMetadata pagination()
  {
    return this.pagination;
  }

  public Iterable<ResourceGeneratorParameter> parameters()
  {
    return this.parameters.values();
  }

  public RoutePattern pattern()
  {
    return this.pattern;
  }

  public String resourceBundle()
  {
    return this.resourceBundle;
  }

  public String sourceType()
  {
    return this.sourceType;
  }

  @Override
  public String toString()
  {
    // toStringDebug leaves the bracket open so subclasses can append their own fields before it is
    // closed here.
    return toStringDebug(new StringBuilder()).append("]").toString();
  }

  protected StringBuilder toStringDebug(StringBuilder sb)
  {
    sb.append(this.getClass().getSimpleName());
    sb.append(" [pattern=");
    sb.append(this.pattern);
    sb.append(", content=");
    sb.append(this.content);
    sb.append(", editable=");
    sb.append(this.editable);
    sb.append(", etag=");
    sb.append(this.etag);
    sb.append(", pagination=");
    sb.append(this.pagination);
    sb.append(", parameters=");
    sb.append(paramsToString(this.parameters.values().iterator()));
    sb.append(", sourceType=");
    sb.append(this.sourceType);
    sb.append(", describedBy=");
    sb.append(this.describedBy);
    return sb;
  }

  /**
   * Exact lookup by parameter name as the map key.
   */
  public boolean uses(String parameterName)
  {
    return this.parameters.containsKey(parameterName);
  }

  /**
   * Renders each parameter with this instance as its alias provider. Two parameters come out as
   * "[p1, p2]", and an empty iterator as "[]".
   */
  private String paramsToString(Iterator<ResourceGeneratorParameter> it)
  {
    if (!it.hasNext())
    {
      return "[]";
    }

    StringBuilder sb = new StringBuilder();
    sb.append('[');

    while (true)
    {
      ResourceGeneratorParameter e = it.next();
      sb.append(e.toString(this));
      if (!it.hasNext())
      {
        return sb.append(']').toString();
      }
      sb.append(',').append(' ');
    }
  }

  /**
   * The caller's target type fixes T. The object created is always a plain Builder.
   */
  public static <T extends Builder<T>> T builder()
  {
    return (T) new Builder<T>();
  }

  public static <T extends Builder<T>> T builder(ResourceGeneratorMetadata existing)
  {
    return (T) new Builder<T>(existing);
  }

  /**
   * Null-safe equality: two nulls are equal, and a null never equals a non-null.
   */
  private static boolean _equals(Object first, Object second)
  {
    if (null == first)
    {
      return null == second;
    }

    return first.equals(second);
  }

  private static int _hashCode(Object... values)
  {
    return Arrays.hashCode(values);
  }

  /**
   * Self-typed so that chained setters return the caller's builder type, letting subclass builders
   * chain their own methods after inherited ones.
   */
  public static class Builder<T extends Builder<T>>
  {
    protected Builder()
    {
    }

    /**
     * Copies every field of the existing instance. Parameters are re-added one by one under their
     * names rather than sharing the frozen map.
     */
    protected Builder(ResourceGeneratorMetadata existing)
    {
      this();

      this.sourceType = existing.sourceType();
      this.pattern = existing.pattern();
      this.pagination = existing.pagination();
      this.allowedOrigins = existing.allowedOrigins;
      for (ResourceGeneratorParameter parameter : existing.parameters())
      {
        this.parameters.add(parameter.name(), parameter);
      }
      this.content = existing.content();
      this.editable = existing.editable();
      this.etag = existing.etag();
      this.etagType = existing.etagType();
      this.describedBy = existing.describedBy();
      this.resourceBundle = existing.resourceBundle();
    }

    public T add(Iterable<ResourceGeneratorParameter> parameters)

    {
      for (ResourceGeneratorParameter parameter : parameters)
      {
        add(parameter);
      }
      return (T) this;
    }

    public T add(ResourceGeneratorParameter parameter)
    {
      this.parameters.add(parameter.name(), parameter);
      return (T) this;
    }

    /**
     * Each origin is lowercased with the default locale before being stored. The call replaces any
     * earlier set, and calling it with no arguments leaves an empty set.
     */
    public T allowedOrigins(String... origins)
    {
      ImmutableSet.Builder<String> allowed = Immutables.sets().builder();
      for (String origin : origins)
      {
        String normalized = origin.toLowerCase();
        allowed.add(normalized);
      }

      this.allowedOrigins = allowed.build();
      return (T) this;
    }

    /**
     * Finishes the parameter map, then hands the current builder state to the constructor.
     * toString calls this too, so printing a builder also builds a metadata object.
     */
    public ResourceGeneratorMetadata build()
    {
      this.parameters.build();
      return new ResourceGeneratorMetadata(this);
    }

    /**
     * Wraps plain text in a TextResourceHandlerContent and routes it through the general content
     * setter.
     */
    public T content(CharSequence content)
    {
      return content(new TextResourceHandlerContent(content));
    }

    public T content(ResourceHandlerContent content)
    {
      this.content = content;
      return (T) this;
    }

    public T describedBy(String describedBy)
    {
      this.describedBy = describedBy;
      return (T) this;
    }

    public T editable(boolean editable)
    {
      this.editable = editable;
      return (T) this;
    }

    /**
     * Compares against a built ResourceGeneratorMetadata rather than another Builder. The fields
     * checked are pagination, parameters, content, editable, etag, etagType and describedBy, each
     * through the null-safe _equals.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (!(obj instanceof ResourceGeneratorMetadata))
      {
        return false;
      }
      ResourceGeneratorMetadata other = (ResourceGeneratorMetadata) obj;
      if (!ResourceGeneratorMetadata._equals(this.pagination, other.pagination()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadata._equals(this.parameters, other.parameters()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadata._equals(this.content, other.content()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadata._equals(this.editable, other.editable()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadata._equals(this.etag, other.etag()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadata._equals(this.etagType, other.etagType()))
      {
        return false;
      }
      if (!ResourceGeneratorMetadata._equals(this.describedBy, other.describedBy()))
      {
        return false;
      }
      return true;
    }

    /**
     * The argument also chooses the etag type. null gives NONE with no etag text. An empty string
     * gives HASH with no etag text. Any other string, for example a query text, gives QUERY and
     * keeps the text as the etag.
     */
    public T etag(final String etag)
    {
      if (etag == null)
      {
        this.etag = null;
        etagType = EntityTagType.NONE;
      }
      else
        if (etag.length() == 0)
        {
          this.etag = null;
          etagType = EntityTagType.HASH;
        }
        else
        {
          this.etag = etag;
          etagType = EntityTagType.QUERY;
        }

      return (T) this;
    }

    /**
     * A null type is ignored and changes nothing. Any type other than QUERY clears the etag text,
     * so etag text survives only alongside QUERY.
     */
    public T etagType(final EntityTagType etagType)
    {
      if (etagType != null)
      {
        this.etagType = etagType;
        if (this.etagType != EntityTagType.QUERY)
        {
          this.etag = null;
        }
      }
      return (T) this;
    }

    /**
     * Hashes pagination, parameters, content, editable, etag and etagType together through
     * Arrays.hashCode.
     */
    @Override
    public int hashCode()
    {
      final int result = ResourceGeneratorMetadata._hashCode(this.pagination,
                                                             this.parameters,
                                                             this.content,
                                                             this.editable,
                                                             this.etag,
                                                             this.etagType);
      return result;
    }

    /**
     * Shorthand that wraps a limit and a strategy in a PaginationMetadataImpl.
     */
    public T pagination(int limit, PaginationStrategy strategy)
    {
      return pagination(new PaginationMetadataImpl(limit, strategy));
    }

    public T pagination(PaginationMetadata pagination)
    {
      this.pagination = pagination;
      return (T) this;
    }

    public T pattern(RoutePattern pattern)
    {
      this.pattern = pattern;
      return (T) this;
    }

    /**
     * Drops the parameter with this name from the map being built.
     */
    public T remove(String parameterName)
    {
      this.parameters.remove(parameterName);
      return (T) this;
    }

    public T resourceBundle(String resourceBundle)
    {
      this.resourceBundle = resourceBundle;
      return (T) this;
    }

    public T sourceType(String sourceType)
    {
      this.sourceType = sourceType;
      return (T) this;
    }

    @Override
    public String toString()
    {
      return build().toString();
    }

    /**
     * Defaults used when a setter is never called: no allowed origins, an empty description, not
     * editable, HASH etags with no etag text, and no pagination.
     */
    private Set<String> allowedOrigins = Collections.emptySet();
    private ResourceHandlerContent content;
    private String describedBy = "";
    private boolean editable = false;
    private String etag = null;
    private EntityTagType etagType = EntityTagType.HASH;
    private PaginationMetadata pagination = PaginationMetadata.NOT_PAGINATED;
    private final ImmutableMap.Builder<String,ResourceGeneratorParameter> parameters = Immutables.maps().builder();
    private RoutePattern pattern;
    private String resourceBundle;
    private String sourceType;
  }
}
