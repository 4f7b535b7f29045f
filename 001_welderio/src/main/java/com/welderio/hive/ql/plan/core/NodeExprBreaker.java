package com.welderio.hive.ql.plan.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.hadoop.hive.ql.exec.ColumnInfo;
import org.apache.hadoop.hive.ql.lib.DefaultGraphWalker;
import org.apache.hadoop.hive.ql.lib.DefaultRuleDispatcher;
import org.apache.hadoop.hive.ql.lib.Dispatcher;
import org.apache.hadoop.hive.ql.lib.GraphWalker;
import org.apache.hadoop.hive.ql.lib.Node;
import org.apache.hadoop.hive.ql.lib.NodeProcessor;
import org.apache.hadoop.hive.ql.lib.NodeProcessorCtx;
import org.apache.hadoop.hive.ql.lib.Rule;
import org.apache.hadoop.hive.ql.lib.RuleRegExp;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.BaseSemanticAnalyzer;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.SemanticException;
import org.apache.hadoop.hive.ql.parse.TypeCheckCtx;
import org.apache.hadoop.hive.ql.parse.TypeCheckProcFactory;
import org.apache.hadoop.hive.ql.plan.ExprNodeColumnDesc;

/**
 * Type-checks an expression tree against the row resolver of the type check context, with the
 * rules and processors of Hive's TypeCheckProcFactory.genExprNode. In an HBase query the row
 * resolver holds one column per column family (and ":key"), so a column "family:qualifier" is
 * typed by its family column. An expression that does not type-check raises a SemanticException.
 */
public class NodeExprBreaker {

  /**
   * @return the output of every node of the tree; get(expr) is the ExprNodeDesc of the whole
   *         expression
   */
  public static HashMap<Node, Object> genExprNode(ASTNode expr, TypeCheckCtx tcCtx,
      boolean isHBaseQuery) throws SemanticException {
    // Every rule, and the default below, wraps its Hive processor so that an expression already
    // registered in the row resolver is taken as its column before the usual check runs.
    Map<Rule, NodeProcessor> opRules = new LinkedHashMap<Rule, NodeProcessor>();
    opRules.put(new RuleRegExp("R1", HiveParser.TOK_NULL + "%"),
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getNullExprProcessor()));
    opRules.put(new RuleRegExp("R2", HiveParser.Number + "%|" + HiveParser.TinyintLiteral + "%|"
        + HiveParser.SmallintLiteral + "%|" + HiveParser.BigintLiteral + "%|"
        + HiveParser.DecimalLiteral + "%"),
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getNumExprProcessor()));
    opRules.put(new RuleRegExp("R3", HiveParser.Identifier + "%|" + HiveParser.StringLiteral
        + "%|" + HiveParser.TOK_CHARSETLITERAL + "%|" + HiveParser.TOK_STRINGLITERALSEQUENCE
        + "%|" + "%|" + HiveParser.KW_IF + "%|" + HiveParser.KW_CASE + "%|"
        + HiveParser.KW_WHEN + "%|" + HiveParser.KW_IN + "%|" + HiveParser.KW_ARRAY + "%|"
        + HiveParser.KW_MAP + "%|" + HiveParser.KW_STRUCT + "%|" + HiveParser.KW_EXISTS + "%|"
        + HiveParser.TOK_SUBQUERY_OP_NOTIN + "%"),
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getStrExprProcessor()));
    opRules.put(new RuleRegExp("R4", HiveParser.KW_TRUE + "%|" + HiveParser.KW_FALSE + "%"),
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getBoolExprProcessor()));
    opRules.put(new RuleRegExp("R5", HiveParser.TOK_DATELITERAL + "%"),
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getDateExprProcessor()));
    // Only in an HBase query is an unknown "family:qualifier" column typed by its family;
    // otherwise Hive's own column processor rejects it.
    opRules.put(new RuleRegExp("R6", HiveParser.TOK_TABLE_OR_COL + "%"),
        new PreCalculatedExprProcessor(isHBaseQuery ? new HBaseColumnExprProcessor()
            : TypeCheckProcFactory.getColumnExprProcessor()));
    opRules.put(new RuleRegExp("R7", HiveParser.TOK_SUBQUERY_OP + "%"),
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getSubQueryExprProcessor()));

    // Nodes that match no rule, such as operators and function calls, go to Hive's default
    // processor, wrapped in the same way.
    Dispatcher disp = new DefaultRuleDispatcher(
        new PreCalculatedExprProcessor(TypeCheckProcFactory.getDefaultExprProcessor()), opRules, tcCtx);
    GraphWalker ogw = new DefaultGraphWalker(disp);

    ArrayList<Node> topNodes = new ArrayList<Node>();
    topNodes.add(expr);
    // DefaultGraphWalker dispatches children before their parent, so each processor finds its
    // children's outputs here.
    HashMap<Node, Object> nodeOutputs = new LinkedHashMap<Node, Object>();
    ogw.startWalking(topNodes, nodeOutputs);

    // The processors report an unresolved column or a bad function through the context and
    // return null.
    if (nodeOutputs.get(expr) == null) {
      // The message a processor recorded is preferred; the tree dump is used only when none was
      // set.
      String errMsg = tcCtx.getError();
      throw new SemanticException(errMsg == null ? "Error in parsing " + expr.toStringTree() : errMsg);
    }
    return nodeOutputs;
  }

  /**
   * An expression registered in the row resolver (a group-by key, an aggregation, a select item of
   * HAVING) is taken as the column it was registered with, as Hive does for pre-calculated
   * expressions; Hive's own check needs the unparse translator of its semantic analyzer, which
   * these contexts do not have.
   */
  private static class PreCalculatedExprProcessor implements NodeProcessor {
    private NodeProcessor processor;

    PreCalculatedExprProcessor(NodeProcessor processor) {
      this.processor = processor;
    }

    @Override
    public Object process(Node nd, Stack<Node> stack, NodeProcessorCtx procCtx,
        Object... nodeOutputs) throws SemanticException {
      TypeCheckCtx ctx = (TypeCheckCtx) procCtx;
      // Null when the node was never registered as an expression, and then the wrapped processor
      // decides.
      ColumnInfo colInfo = ctx.getInputRR().getExpression((ASTNode) nd);
      if (colInfo == null) {
        return processor.process(nd, stack, procCtx, nodeOutputs);
      }
      // An error below the expression, such as a column that is no group-by key inside
      // count(column), does not count once the whole expression is known.
      if (isDescendant(nd, ctx.getErrorSrcNode())) {
        ctx.setError(null, null);
      }
      return ctx.getError() != null ? null : new ExprNodeColumnDesc(colInfo.getType(),
          colInfo.getInternalName(), colInfo.getTabAlias(), colInfo.getIsVirtualCol());
    }

    /**
     * Compares by identity, and the node itself is not its own descendant; a leaf has no children
     * and gives false.
     */
    private static boolean isDescendant(Node ancestor, Node node) {
      if (ancestor.getChildren() == null) {
        return false;
      }
      for (Node child : ancestor.getChildren()) {
        if (child == node || isDescendant(child, node)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Hive's column processor, but a column "family:qualifier" that is not in the row resolver is
   * typed by the column of its family.
   */
  private static class HBaseColumnExprProcessor extends TypeCheckProcFactory.ColumnExprProcessor {

    @Override
    public Object process(Node nd, Stack<Node> stack, NodeProcessorCtx procCtx,
        Object... nodeOutputs) throws SemanticException {
      TypeCheckCtx ctx = (TypeCheckCtx) procCtx;
      // An earlier error stops typing here; the null output lets genExprNode report that error.
      if (ctx.getError() != null) {
        return null;
      }
      Object desc = super.process(nd, stack, procCtx, nodeOutputs);
      // Child 0 of TOK_TABLE_OR_COL is the column name, with any backquotes removed.
      String column = BaseSemanticAnalyzer.unescapeIdentifier(((ASTNode) nd).getChild(0).getText());
      int colon = column.indexOf(":");
      // colon > 0 requires a non-empty family, so ":key" is never split; for "cf:age" the family
      // looked up is "cf". Expression resolvers never take this fallback.
      if (desc == null && colon > 0 && !ctx.getInputRR().getIsExprResolver()) {
        ColumnInfo family = ctx.getInputRR().get(null, column.substring(0, colon));
        if (family != null) {
          // The super call recorded the unresolved column as an error; clearing it lets the walk
          // go on.
          ctx.setError(null, null);
          return new ExprNodeColumnDesc(family.getType(), family.getInternalName(),
              family.getTabAlias(), family.getIsVirtualCol());
        }
      }
      return desc;
    }
  }
}
