/*
 * Holds the saved settings of a Hop pipeline transform that reprojects geometry values between
 * EPSG coordinate systems, and turns them into validated GeometryReprojectSettings. toSettings
 * resolves variables in each text property and checks the result through GeometryReprojectSchema.
 * It reports variables that cannot be resolved yet only after every other check has run. getFields
 * and check both compile a plan against the incoming row layout from those settings. getFields
 * rewrites the row's fields from the plan, while check records one OK or error remark, and also
 * requires a working error hop when errors are routed.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import ch.so.agi.hop.geoprocessing.core.reproject.CompiledReprojectionPlan;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSchema;
import ch.so.agi.hop.geoprocessing.core.reproject.GeometryReprojectSettings;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectConfigurationException;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectErrorMode;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectSourceMode;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hop.core.CheckResult;
import org.apache.hop.core.ICheckResult;
import org.apache.hop.core.annotations.Transform;
import org.apache.hop.core.exception.HopTransformException;
import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.metadata.api.HopMetadataProperty;
import org.apache.hop.metadata.api.IHopMetadataProvider;
import org.apache.hop.pipeline.PipelineHopMeta;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.pipeline.transform.BaseTransformMeta;
import org.apache.hop.pipeline.transform.TransformMeta;

@Transform(
    id = "GEOMETRY_REPROJECT_TRANSFORM",
    name = "Geometry Reproject",
    description = "Reproject native geometry between horizontal EPSG coordinate reference systems",
    image = "ch/so/agi/hop/geoprocessing/transform/geometryreproject/icons/geometry-reproject.svg",
    categoryDescription = "Geospatial",
    documentationUrl = "https://plugin-docs.example/hop-geoprocessing-plugin/geoprocessing/main/index.html#geometry-reproject",
    classLoaderGroup = "sogeo-geometry",
    keywords = { "geometry", "reproject", "CRS", "EPSG", "coordinates" }
)
public class GeometryReprojectMeta extends BaseTransformMeta<GeometryReproject, GeometryReprojectData> {
  // Any ${name} token still present after substitution marks the value as not yet resolvable, so
  // it is deferred rather than rejected.
  private static final Pattern UNRESOLVED = Pattern.compile("\\$\\{[^}]+}");

  // toSettings accepts only version 1 and rejects any other value before looking at the other
  // properties.
  @HopMetadataProperty(key = "configuration_version")
  private int configurationVersion = 1;

  @HopMetadataProperty(key = "geometry_field")
  private String geometryField = "";

  @HopMetadataProperty(key = "source_mode")
  private ReprojectSourceMode sourceMode = ReprojectSourceMode.GEOMETRY_SRID;

  // Read only when sourceMode is EXPLICIT_EPSG; in every other mode the settings receive null for
  // the source code, whatever is stored here.
  @HopMetadataProperty(key = "source_epsg")
  private String sourceEpsg = "";

  @HopMetadataProperty(key = "target_epsg")
  private String targetEpsg = "";

  @HopMetadataProperty(key = "output_field")
  private String outputField = "geometry_reprojected";

  @HopMetadataProperty(key = "overwrite_existing_field")
  private boolean overwriteExistingField;

  @HopMetadataProperty(key = "error_mode")
  private ReprojectErrorMode errorMode = ReprojectErrorMode.FAIL;

  @Override
  public void setDefault() {
    // These values mirror the field initializers, so a default changed in one place must be
    // changed in the other.
    configurationVersion = 1;
    geometryField = "";
    sourceMode = ReprojectSourceMode.GEOMETRY_SRID;
    sourceEpsg = "";
    targetEpsg = "";
    outputField = "geometry_reprojected";
    overwriteExistingField = false;
    errorMode = ReprojectErrorMode.FAIL;
  }

  public GeometryReprojectSettings toSettings(IVariables variables) throws ReprojectConfigurationException {
    if (configurationVersion != 1) {
      throw new ReprojectConfigurationException("Unsupported configuration version: " + configurationVersion);
    }
    // Collects one message per property whose variables could not be resolved, so the remaining
    // values can still be validated in the same pass.
    List<String> deferred = new ArrayList<>();
    GeometryReprojectSettings settings = new GeometryReprojectSettings(
        resolveForValidation(geometryField, "geometry_field", variables, deferred),
        sourceMode,
        sourceMode == ReprojectSourceMode.EXPLICIT_EPSG
            ? resolveForValidation(sourceEpsg, "source_epsg", variables, deferred) : null,
        resolveForValidation(targetEpsg, "target_epsg", variables, deferred),
        resolveForValidation(outputField, "output_field", variables, deferred),
        overwriteExistingField,
        errorMode);
    // Runs before the deferred check, so a real fault in another property is reported first. For
    // example, if target_epsg is an undefined ${T}, it is validated as a placeholder and the call
    // then fails with "target_epsg: unresolved variable in '${T}'".
    GeometryReprojectSchema.validateSettings(settings);
    // DeferredVariableException is a ReprojectConfigurationException, so getFields and check treat
    // a deferred variable the same as any other configuration error.
    if (!deferred.isEmpty()) {
      throw new DeferredVariableException(String.join("; ", deferred));
    }
    return settings;
  }

  // Substitutes placeholder values for unresolved variables so the rest of the settings can still be validated.
  private String resolveForValidation(String raw,
                                      String property,
                                      IVariables variables,
                                      List<String> deferred) throws ReprojectConfigurationException {
    try {
      return resolve(raw, property, variables);
    } catch (DeferredVariableException e) {
      deferred.add(e.getMessage());
      // Only deferred failures are caught here; blank-value errors from resolve pass straight
      // through. EPSG properties get a numeric code so numeric validation of the code still
      // passes. The others get a marker such as "__deferred_output_field".
      return property.endsWith("epsg") ? "4326" : "__deferred_" + property;
    }
  }

  private String resolve(String raw, String property, IVariables variables)
      throws ReprojectConfigurationException {
    // A missing or blank raw value fails at once with the base exception, not the deferred one, so
    // it aborts toSettings instead of being replaced by a placeholder.
    if (raw == null || raw.isBlank()) {
      throw new ReprojectConfigurationException(property + ": a non-empty value is required");
    }
    // With no variables the raw text is used as it is, so any ${...} in it is deferred.
    String resolved = variables == null ? raw : variables.resolve(raw);
    if (resolved == null || UNRESOLVED.matcher(resolved).find()) {
      throw new DeferredVariableException(property + ": unresolved variable in '" + raw + "'");
    }
    // Catches values that only become empty through substitution, such as a variable that is
    // defined as an empty string.
    if (resolved.isBlank()) {
      throw new ReprojectConfigurationException(property + ": resolved value is empty");
    }
    return resolved;
  }

  @Override
  public void getFields(IRowMeta rowMeta,
                        String origin,
                        IRowMeta[] info,
                        TransformMeta nextTransform,
                        IVariables variables,
                        IHopMetadataProvider provider) throws HopTransformException {
    try {
      CompiledReprojectionPlan plan =
          GeometryReprojectSchema.compile(rowMeta, toSettings(variables), origin);
      // Replaces the caller's row layout in place with a fresh copy of the plan's output fields,
      // so the row does not share the plan's list.
      rowMeta.setValueMetaList(new ArrayList<>(plan.outputRowMeta().getValueMetaList()));
    } catch (ReprojectConfigurationException e) {
      // Messages for deferred variables also end up here, joined with "; " when several properties
      // are affected.
      throw new HopTransformException(e.getMessage(), e);
    }
  }

  @Override
  public void check(List<ICheckResult> remarks,
                    PipelineMeta pipelineMeta,
                    TransformMeta transformMeta,
                    IRowMeta prev,
                    String[] input,
                    String[] output,
                    IRowMeta info,
                    IVariables variables,
                    IHopMetadataProvider provider) {
    try {
      GeometryReprojectSettings settings = toSettings(variables);
      // Compiled only to validate against the upstream layout; the plan is thrown away. The
      // transform name is the origin, or null when there is no transform.
      GeometryReprojectSchema.compile(prev, settings, transformMeta == null ? null : transformMeta.getName());
      // Checked only after settings and compile have passed, so a routing problem is reported only
      // for an otherwise valid configuration.
      if (settings.errorMode() == ReprojectErrorMode.ROUTE_TO_ERROR && !hasUsableErrorHop(transformMeta)) {
        throw new ReprojectConfigurationException(
            "ROUTE_TO_ERROR requires an enabled Hop error connection with a target transform");
      }
      remarks.add(new CheckResult(ICheckResult.TYPE_RESULT_OK,
          "Geometry Reproject configuration is valid", transformMeta));
    } catch (ReprojectConfigurationException e) {
      // Exactly one remark is added per call: either the OK result or the first error met.
      remarks.add(new CheckResult(ICheckResult.TYPE_RESULT_ERROR, e.getMessage(), transformMeta));
    }
  }

  // Counts as usable only if error handling is switched on, the transform belongs to a pipeline,
  // and a hop exists from this transform to the configured error target. That hop must also be
  // enabled.
  static boolean hasUsableErrorHop(TransformMeta transformMeta) {
    if (transformMeta == null || !transformMeta.isDoingErrorHandling()) {
      return false;
    }
    PipelineMeta pipeline = transformMeta.getParentPipelineMeta();
    if (pipeline == null) {
      return false;
    }
    PipelineHopMeta hop = pipeline.findPipelineHop(
        transformMeta, transformMeta.getTransformErrorMeta().getTargetTransform());
    return hop != null && hop.isEnabled();
  }

  @Override
  public boolean supportsErrorHandling() {
    return true;
  }

  // A field-by-field copy of every persisted property. Strings and enums are immutable, so sharing
  // them is enough, but any new property must be added here too.
  void copyFrom(GeometryReprojectMeta source) {
    configurationVersion = source.configurationVersion;
    geometryField = source.geometryField;
    sourceMode = source.sourceMode;
    sourceEpsg = source.sourceEpsg;
    targetEpsg = source.targetEpsg;
    outputField = source.outputField;
    overwriteExistingField = source.overwriteExistingField;
    errorMode = source.errorMode;
  }

  public int getConfigurationVersion() { return configurationVersion; }

  public void setConfigurationVersion(int value) { configurationVersion = value; }

  public String getGeometryField() { return geometryField; }

  public void setGeometryField(String value) { geometryField = value; }

  public ReprojectSourceMode getSourceMode() { return sourceMode; }

  public void setSourceMode(ReprojectSourceMode value) { sourceMode = value; }

  public String getSourceEpsg() { return sourceEpsg; }

  public void setSourceEpsg(String value) { sourceEpsg = value; }

  public String getTargetEpsg() { return targetEpsg; }

  public void setTargetEpsg(String value) { targetEpsg = value; }

  public String getOutputField() { return outputField; }

  public void setOutputField(String value) { outputField = value; }

  public boolean isOverwriteExistingField() { return overwriteExistingField; }

  public void setOverwriteExistingField(boolean value) { overwriteExistingField = value; }

  public ReprojectErrorMode getErrorMode() { return errorMode; }

  public void setErrorMode(ReprojectErrorMode value) { errorMode = value; }

  // A separate subtype lets resolveForValidation catch only unresolved-variable failures while
  // other configuration errors propagate unchanged.
  static class DeferredVariableException extends ReprojectConfigurationException {
    DeferredVariableException(String message) {
      super(message);
    }
  }
}
