package oracle.dbtools.json;

import jakarta.inject.Named;

import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Module specific settings for the JSON "core" module.
 */
@Provides
public abstract class JSONSettings {
  /**
   * Control render SDO geometry to geojson format.
   * <p>
   * </p>
   * The possible values are;
   * <ul>
   * <li>{@code false} - render geometry as oracle geometry.</li>
   * <li>{@code true} - render geometry as geojson.</li>
   * </ul>
   */
  @SuppressWarnings("JavaDoc")
    public static final String JSON_SDO_TO_GEOJSON = "json.sdo.geometry.output.geojson";
  private static final Boolean DEFAULT_JSON_SDO_TO_GEOJSON = false;
  @SuppressWarnings("unused")
    @Named(JSON_SDO_TO_GEOJSON)
  private static final ConfigurationSetting _JSON_SDO_TO_GEOJSON =
          ConfigurationSetting.setting(DEFAULT_JSON_SDO_TO_GEOJSON, JSONMessages.from(JSONMessages.OutputGeojsonDescription));

  /**
   * Reads the SDO geometry to geojson output setting.
   * 
   * @param  conf the configuration to read
   * @return the configured value, or {@code false} if not set
   */

  @SuppressWarnings("JavaDoc")
    public static final Boolean legacySdoGeometryGen(Configuration conf) {
    String setting = conf.get(JSON_SDO_TO_GEOJSON);
    // When the key is absent the result is false. Otherwise the text is parsed as a Boolean.
    return setting != null ? PrimitiveTypes.valueOf(setting, Boolean.class) : DEFAULT_JSON_SDO_TO_GEOJSON;

  }
}
