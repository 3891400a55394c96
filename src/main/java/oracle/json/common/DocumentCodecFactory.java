package oracle.json.common;

/**
 * Makes codecs. A codec keeps the state of one document, so each user gets its own.
 */
public class DocumentCodecFactory
{
  protected JsonFactoryProvider factoryProvider;

  public DocumentCodecFactory()
  {
    this(null);
  }

  public DocumentCodecFactory(JsonFactoryProvider factoryProvider)
  {
    this.factoryProvider = factoryProvider;
  }

  public void setFactoryProvider(JsonFactoryProvider factoryProvider)
  {
    this.factoryProvider = factoryProvider;
  }

  public <T> DocumentCodec<T> getCodec()
  {
    // The provider is made on first use and then shared by every codec this factory makes.
    if (factoryProvider == null)
      setFactoryProvider(new JsonFactoryProvider());
    return new DocumentCodec<T>(factoryProvider);
  }
}
