/*
 * Edits GeometryReprojectMeta through an SWT dialog that works on a cloned draft held by
 * GeometryReprojectDialogModel, so the real metadata changes only when OK succeeds. open builds a
 * two-column grid of labelled widgets, fills them from the draft, and asks the pipeline for
 * upstream fields to offer as choices and to validate against. It then attaches listeners. Every
 * edit calls refresh, which copies widget values into the draft, toggles the source EPSG input and
 * shows the model's validation message. OK commits the draft and returns the transform name;
 * Cancel returns null.
 */
package ch.so.agi.hop.geoprocessing.transform.geometryreproject;

import ch.so.agi.hop.geoprocessing.core.RowMetaSupport;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectErrorMode;
import ch.so.agi.hop.geoprocessing.core.reproject.ReprojectSourceMode;

import java.util.Arrays;
import java.util.List;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.variables.IVariables;
import org.apache.hop.pipeline.PipelineMeta;
import org.apache.hop.ui.core.PropsUi;
import org.apache.hop.ui.core.dialog.BaseDialog;
import org.apache.hop.ui.core.widget.TextVar;
import org.apache.hop.ui.pipeline.transform.BaseTransformDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GeometryReprojectDialog extends BaseTransformDialog
{
    /**
     * The metadata passed in; it is written only in ok, through commitTo.
     */
    private final GeometryReprojectMeta input;
    private GeometryReprojectDialogModel model;
    private Composite content;
    private Text name;
    private Combo geometryField;
    private Combo sourceMode;
    private TextVar sourceEpsg;
    private TextVar targetEpsg;
    private Combo outputField;
    private Button overwrite;
    private Combo errorMode;
    private Label status;
    /**
     * Set while widgets are filled from the draft; refresh returns immediately while it is true.
     */
    private boolean loading;

    public GeometryReprojectDialog(
        final Shell parent,
        final IVariables variables,
        final GeometryReprojectMeta meta,
        final PipelineMeta pipelineMeta)
    {
        super(parent, variables, meta, pipelineMeta);
        input = meta;
    }

    @Override
    public String open()
    {
        model = GeometryReprojectDialogModel.from(input);
        shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MIN | SWT.MAX);
        shell.setText("Geometry Reproject"); shell.setMinimumSize(680, 490); PropsUi.setLook(shell);
        setShellImage(shell, input);
        final FormLayout shellLayout = new FormLayout();
        shellLayout.marginWidth = PropsUi.getFormMargin(); shellLayout.marginHeight = PropsUi.getFormMargin();
        shell.setLayout(shellLayout);
        final int margin = PropsUi.getMargin();
        final Button ok = new Button(shell, SWT.PUSH); ok.setText("OK");
        final Button cancel = new Button(shell, SWT.PUSH); cancel.setText("Cancel");
        // The buttons are placed first so the content composite can attach its bottom edge one
        // margin above the OK button.
        setButtonPositions(new Button[] {ok, cancel}, margin, null);
        content = new Composite(shell, SWT.NONE); PropsUi.setLook(content);
        content.setLayout(new GridLayout(2, false));
        final FormData contentData = new FormData(); contentData.width = 740; contentData.height = 380;
        contentData.left = new FormAttachment(0, 0); contentData.right = new FormAttachment(100, 0); contentData.top = new FormAttachment(0, 0); contentData.bottom = new FormAttachment(ok, -margin);
        content.setLayoutData(contentData);
        label("Transform name"); name = new Text(content, SWT.SINGLE | SWT.BORDER); name.setLayoutData(fill()); PropsUi.setLook(name);
        geometryField = combo("Geometry field", true);
        // Item order carries meaning: index 1 maps to EXPLICIT_EPSG and index 0 to GEOMETRY_SRID,
        // both here and in readDraft.
        sourceMode = combo("Source CRS mode", false); sourceMode.setItems(new String[] {"From geometry SRID", "Explicit EPSG override"});
        sourceEpsg = epsg("Source EPSG"); targetEpsg = epsg("Target EPSG");
        outputField = combo("Output field", true);
        label("Overwrite existing field"); overwrite = new Button(content, SWT.CHECK); overwrite.setLayoutData(fill()); PropsUi.setLook(overwrite);
        // The items are the enum constant names, so readDraft can turn the selected text back into
        // a mode with ReprojectErrorMode.valueOf.
        errorMode = combo("On data error", false); errorMode.setItems(Arrays.stream(ReprojectErrorMode.values()).map(Enum::name).toArray(String[]::new));
        final Label hint = new Label(content, SWT.WRAP);
        hint.setText("X/Y order: easting/northing or longitude/latitude. Z and M are preserved; heights are not transformed.");
        hint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1)); PropsUi.setLook(hint);
        status = new Label(content, SWT.WRAP);
        status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1)); PropsUi.setLook(status);

        loading = true;
        final GeometryReprojectMeta draft = model.draft();
        // text() turns null metadata values into empty strings, so widgets never receive null.
        name.setText(text(transformName)); geometryField.setText(text(draft.getGeometryField()));
        sourceMode.select(draft.getSourceMode() == ReprojectSourceMode.EXPLICIT_EPSG ? 1 : 0);
        sourceEpsg.setText(text(draft.getSourceEpsg())); targetEpsg.setText(text(draft.getTargetEpsg()));
        outputField.setText(text(draft.getOutputField())); overwrite.setSelection(draft.isOverwriteExistingField());
        errorMode.setText(draft.getErrorMode().name());
        try
        {
            // Upstream fields are requested for this transform's name. A null result or any
            // exception is recorded in the model as an inspection error, which validation then
            // reports in place of a schema check.
            final IRowMeta previous = pipelineMeta.getPrevTransformFields(variables, transformName);
            model.inspectInput(previous);
            if (previous != null)
            {
                // Geometry choices come from RowMetaSupport.geometryFieldNames, while output
                // choices list every upstream field name.
                choices(geometryField, RowMetaSupport.geometryFieldNames(previous));
                choices(outputField, RowMetaSupport.fieldNames(previous));
            }
        }
        catch (final Exception exception) { model.inspectionFailed(exception.getMessage()); }
        loading = false;

        // Listeners are attached only after the initial fill, so loading widgets from the draft
        // triggers no refresh.
        geometryField.addModifyListener(event -> refresh());
        sourceMode.addModifyListener(event -> refresh()); sourceEpsg.addModifyListener(event -> refresh());
        targetEpsg.addModifyListener(event -> refresh()); outputField.addModifyListener(event -> refresh());
        errorMode.addModifyListener(event -> refresh());
        overwrite.addListener(SWT.Selection, event -> refresh());
        ok.addListener(SWT.Selection, event -> ok());
        cancel.addListener(SWT.Selection, event -> cancel());
        // One explicit refresh makes the status line and the source EPSG enablement match the
        // loaded draft.
        refresh(); name.selectAll(); name.setFocus();
        // transformName is read after this call, so open returns whatever ok or cancel set.
        BaseDialog.defaultShellHandling(shell, event -> ok(), event -> cancel());
        return transformName;
    }

    /**
     * Copies every widget into the draft. Any source mode index other than 1, including -1 when
     * nothing is selected, becomes GEOMETRY_SRID.
     */
    private void readDraft()
    {
        final GeometryReprojectMeta draft = model.draft();
        draft.setGeometryField(geometryField.getText());
        draft.setSourceMode(sourceMode.getSelectionIndex() == 1
            ? ReprojectSourceMode.EXPLICIT_EPSG : ReprojectSourceMode.GEOMETRY_SRID);
        draft.setSourceEpsg(sourceEpsg.getText()); draft.setTargetEpsg(targetEpsg.getText());
        draft.setOutputField(outputField.getText());
        draft.setOverwriteExistingField(overwrite.getSelection());
        // The read-only combo offers only enum constant names, so its text matches a constant once
        // one is selected.
        draft.setErrorMode(ReprojectErrorMode.valueOf(errorMode.getText()));
    }

    private void refresh()
    {
        if (loading) return;
        readDraft();
        // The source EPSG field and its label are enabled only in explicit EPSG mode; the label is
        // found through the "label" data that epsg() stored.
        sourceEpsg.setEnabled(model.sourceEpsgEnabled());
        ((Label) sourceEpsg.getData("label")).setEnabled(model.sourceEpsgEnabled());
        // A null message from validate means the draft compiled cleanly.
        final String message = model.validate(variables);
        status.setText(message == null ? "Configuration is valid." : message);
        // The layout is redone because a longer status message can wrap onto more lines.
        content.layout(true, true);
    }

    private void ok()
    {
        // With a blank name, OK does nothing and the dialog stays open.
        if (name.getText().isBlank()) return;
        readDraft();
        final String validation = model.validate(variables);
        // An invalid configuration blocks OK unless hasDeferredVariables reports that settings
        // resolution stopped on a deferred variable; in that case the draft is committed as it
        // stands.
        if (validation != null && !model.hasDeferredVariables(variables))
        {
            final MessageBox box = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
            box.setText("Invalid configuration"); box.setMessage(validation); box.open(); return;
        }
        // commitTo copies the draft into input, and setChanged marks the metadata as modified.
        model.commitTo(input); input.setChanged(true); transformName = name.getText(); dispose();
    }

    /**
     * A null name tells the caller of open that the dialog was cancelled.
     */
    private void cancel() { transformName = null; dispose(); }

    private void label(final String value)
    {
        final Label label = new Label(content, SWT.RIGHT); label.setText(value);
        label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        PropsUi.setLook(label);
    }

    private Combo combo(final String value, final boolean editable)
    {
        // Non-editable combos get READ_ONLY, so only listed items can be chosen; editable ones
        // also accept typed field names.
        label(value); final Combo combo = new Combo(content, SWT.SINGLE | SWT.BORDER | (editable ? 0 : SWT.READ_ONLY));
        combo.setLayoutData(fill()); PropsUi.setLook(combo); return combo;
    }

    private TextVar epsg(final String value)
    {
        // The label just added is kept on the widget so refresh() can enable or disable both together
        label(value); final Control label = content.getChildren()[content.getChildren().length - 1];
        final TextVar widget = new TextVar(variables, content, SWT.SINGLE | SWT.BORDER);
        widget.setLayoutData(fill()); widget.setData("label", label); PropsUi.setLook(widget); return widget;
    }

    private GridData fill() { return new GridData(SWT.FILL, SWT.CENTER, true, false); }
    private String text(final String value) { return value == null ? "" : value; }
    /**
     * The current text is saved and written back after the items are replaced, so a field name
     * loaded from the draft stays even if it is not among the upstream names.
     */
    private void choices(final Combo widget, final List<String> names)
    {
        final String current = widget.getText();
        widget.setItems(names.toArray(String[]::new)); widget.setText(current);
    }
}
