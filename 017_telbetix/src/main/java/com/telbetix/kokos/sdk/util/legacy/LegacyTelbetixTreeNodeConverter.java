/*
 * Builds tree nodes from legacy node attributes. createNodeArgs and createCellArgs split one
 * attribute map into node-level and cell-level arguments. convert passes the cell arguments
 * through LegacyTelbetixCellConverter, wraps the resulting cell in a node, then applies node
 * settings in order: bracketed type or parameter, forced leaf, dynamic-options label, button set,
 * icon hiding and field cells. Later steps can overwrite the decode and icon set by earlier ones.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.model.lang.SdkMessage;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class LegacyTelbetixTreeNodeConverter {

    /**
     * Map keys are matched against these exact enum names, so the attribute map must use this
     * case, for example Tipo rather than tipo.
     */
    public static enum NODE_ATTRIBUTE {
        Nome, Tipo, Parametro, Codice, Testo, Leaf, Exec, Fld, I, Style, BtnSet, ShowIcon, Mode, Grp, ShowText, Stato, State;
    }

    /**
     * Keys read from a BtnSet value; convert uses only H, for the decode, and I, for the icon.
     */
    private static enum BTN_SET_ATTRIBUTE {
        I, P, B, H
    }

    public static LegacyTelbetixTreeNodeConverterArgs createNodeArgs(Map<String, String> attributes) {
        LegacyTelbetixTreeNodeConverterArgs nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();
        nodeArgs.setTipo(attributes.get(NODE_ATTRIBUTE.Tipo.name()));
        nodeArgs.setParametro(attributes.get(NODE_ATTRIBUTE.Parametro.name()));
        nodeArgs.setNome(attributes.get(NODE_ATTRIBUTE.Nome.name()));
        nodeArgs.setFld(attributes.get(NODE_ATTRIBUTE.Fld.name()));
        nodeArgs.setStato(attributes.get(NODE_ATTRIBUTE.Stato.name()));
        nodeArgs.setGrp(attributes.get(NODE_ATTRIBUTE.Grp.name()));
        nodeArgs.setMode(attributes.get(NODE_ATTRIBUTE.Mode.name()));
        nodeArgs.setBtnSet(attributes.get(NODE_ATTRIBUTE.BtnSet.name()));
        nodeArgs.setShowIcon(attributes.get(NODE_ATTRIBUTE.ShowIcon.name()));
        nodeArgs.setShowText(attributes.get(NODE_ATTRIBUTE.ShowText.name()));
        return nodeArgs;
    }

    public static LegacyTelbetixCellConverterArgs createCellArgs(Map<String, String> attributes) {
        LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
        String ogg = attributes.getOrDefault(NODE_ATTRIBUTE.Tipo.name(), "")
                + attributes.getOrDefault(NODE_ATTRIBUTE.Parametro.name(), "");
        cellArgs.setOgg(ogg);
        cellArgs.setExec(attributes.get(NODE_ATTRIBUTE.Exec.name()));
        cellArgs.setIcon(attributes.getOrDefault(NODE_ATTRIBUTE.I.name(), attributes.get("i")));
        cellArgs.setLeaf(attributes.get(NODE_ATTRIBUTE.Leaf.name()));
        cellArgs.setReferenceStyleName(attributes.get(NODE_ATTRIBUTE.Style.name()));
        cellArgs.setState(attributes.get(NODE_ATTRIBUTE.State.name()));

        return cellArgs;
    }

    /**
     * Passes a null language, which makes the dynamic-options label empty.
     */
    public static TelbetixDataNode convert(final String legacyValue, final String legacyOverrideValue,
            final LegacyTelbetixTreeNodeConverterArgs nodeArgs, final LegacyTelbetixCellConverterArgs cellArgs,
            final Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap) throws Exception {
        return convert(legacyValue, legacyOverrideValue, nodeArgs, cellArgs, cellArgsMap, null);
    }

    public static TelbetixDataNode convert(final String legacyValue, final String legacyOverrideValue,
            final LegacyTelbetixTreeNodeConverterArgs nodeArgs, final LegacyTelbetixCellConverterArgs cellArgs,
            final Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap, final Language language) throws Exception {

        TelbetixDataCell cell = LegacyTelbetixCellConverter.convert(legacyValue, legacyOverrideValue, cellArgs);

        TelbetixDataNode node = new TelbetixDataNode(cell);
        node.setName(nodeArgs.getNome());

        // A type or parameter wrapped in brackets is stored literally on the node object, because
        // the cell converter splits the combined code by position and would cut the brackets
        // apart.
        if (nodeArgs.getTipo() != null && nodeArgs.getTipo().startsWith("[") && nodeArgs.getTipo().endsWith("]")) {
            node.getObj().setT(nodeArgs.getTipo());
        }
        if (nodeArgs.getParametro() != null
                && nodeArgs.getParametro().startsWith("[") && nodeArgs.getParametro().endsWith("]")) {
            node.getObj().setP(nodeArgs.getParametro());
        }

        // Leaf yes or no forces the leaf flag either way; any other value leaves it unset.
        if ("yes".equalsIgnoreCase(cellArgs.getLeaf())) {
            node.setForcedLeaf(true);
        } else if ("no".equalsIgnoreCase(cellArgs.getLeaf())) {
            node.setForcedLeaf(false);
        }
        // A Din leaf whose type, parameter, value and decode are all non-null and blank shows the
        // translated dynamic-options label. Every other Din node gets an empty decode, including
        // one with a null type or parameter.
        if (cellArgs.getLeaf() != null && cellArgs.getLeaf().equalsIgnoreCase("Din")
                && (nodeArgs.getTipo() != null && nodeArgs.getTipo().isBlank())
                && (nodeArgs.getParametro() != null && nodeArgs.getParametro().isBlank())
                && (node.getValue() != null && node.getValue().isBlank())
                && (node.getDecode() != null && node.getDecode().isBlank())) {
            node.setDecode(language != null ? language.translate(SdkMessage.TREE_DIN_OPTIONS_LABEL) : "");
        } else if (cellArgs.getLeaf() != null && cellArgs.getLeaf().equalsIgnoreCase("Din")) {
            node.setDecode("");
        }


        if (nodeArgs.getBtnSet() != null && !nodeArgs.getBtnSet().isBlank()) {
            //Btn as Row or Node detail
            Map<String, String> btnAttributes = RegexManager.parseKeyValueBetweenBrackets(nodeArgs.getBtnSet());
            node.setDecode(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.H.name(), node.getDecode()));
            node.setIcon(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.I.name(), node.getIcon()));
        }

        if (nodeArgs.getShowIcon() != null && nodeArgs.getShowIcon().equalsIgnoreCase("no")) {
            node.setIcon("");
        }
        // Fld is converted as a row using the per-column args, and that row's cells replace the
        // node's cells whenever a row is returned.
        if (nodeArgs.getFld() != null && !nodeArgs.getFld().isBlank()) {
            TelbetixDataRow row = LegacyTelbetixRowConverter.convert(nodeArgs.getFld(), cellArgsMap);
            if (row != null) {
                node.setCells(row.getCells());
            }
        }
        return node;
    }

}
