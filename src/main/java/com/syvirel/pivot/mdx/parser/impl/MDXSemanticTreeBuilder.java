/*
 * Walks the node stream of an MDX syntax tree built by MDXParser from MDXLexer tokens, and turns
 * it into the statement and expression objects of the statement model. mdx_statement picks a rule
 * from the statement's leading node; those rules descend through select_block, the axis, formula
 * and definition rules, and down to expression, value_expression, unary, post_fixed_term and term,
 * each returning the object built from the nodes it matched. Each sub-rule call is bracketed by
 * pushFollow and a state._fsp decrement, and rules catch RecognitionException with reportError and
 * recover; emitErrorMessage turns a reported error into an MdxRuntimeException. The static helpers
 * parseExpression and parseUniqueName run the full lexer, parser and walker chain over a string.
 * set, member and KPI definitions call parseExpression to reparse a single-quoted or unquoted
 * string body into an expression.
 */
package com.syvirel.pivot.mdx.parser.impl;

import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.impl.AliasedSet;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.ICreateSetStatement;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IDrillthroughStatement;
import com.syvirel.pivot.mdx.statement.IDropStatement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFromClause;
import com.syvirel.pivot.mdx.statement.IFunction;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IRefreshStatement;
import com.syvirel.pivot.mdx.statement.IReturnColumn;
import com.syvirel.pivot.mdx.statement.IReturnElement;
import com.syvirel.pivot.mdx.statement.IReturnFunction;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.IStatement;
import com.syvirel.pivot.mdx.statement.IStringFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IStringLiteral;
import com.syvirel.pivot.mdx.statement.ISubSelect;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;
import com.syvirel.pivot.mdx.statement.IWhenClause;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AxisName;
import com.syvirel.pivot.mdx.statement.impl.AxisSpecification;
import com.syvirel.pivot.mdx.statement.impl.CaseExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.CreateOrUpdateMemberStatement;
import com.syvirel.pivot.mdx.statement.impl.CreateSetStatement;
import com.syvirel.pivot.mdx.statement.impl.CreateStatement;
import com.syvirel.pivot.mdx.statement.impl.DrillthroughStatement;
import com.syvirel.pivot.mdx.statement.impl.DropStatement;
import com.syvirel.pivot.mdx.statement.impl.FormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.FromClause;
import com.syvirel.pivot.mdx.statement.impl.Identifier;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.RefreshStatement;
import com.syvirel.pivot.mdx.statement.impl.ReturnElement;
import com.syvirel.pivot.mdx.statement.impl.SelectStatement;
import com.syvirel.pivot.mdx.statement.impl.StringFormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.SubSelect;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;
import com.syvirel.pivot.mdx.statement.impl.WhenClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

/**
 * Tree walker over CommonTree nodes. Extending ANTLR's TreeParser makes match, matchAny,
 * input.LA/LT, pushFollow, reportError and recover operate on the TreeNodeStream given to the
 * constructor. An instance's mutable state is its stream position and the follow stack and error
 * flags in its RecognizerSharedState. Each rule call advances that one stream, so a second rule
 * called on the same instance starts where the first stopped.
 */
public class MDXSemanticTreeBuilder extends TreeParser {
    /**
     * Display names indexed by token type. The four entries before AMP_QUOTED_ID fill types 0 to
     * 3, so tokenNames[AMP_QUOTED_ID] (index 4) is "AMP_QUOTED_ID" and the alphabetical run
     * continues up to tokenNames[XOR]. getTokenNames returns this array, and reportError uses it
     * to build error text. A new token type needs its name inserted at the matching index, or
     * messages show the wrong names.
     */
    public static final String[] tokenNames = new String[] {
        "<invalid>", "<EOR>", "<DOWN>", "<UP>", "AMP_QUOTED_ID", "AND", "AS", "ASTERISK", "AXIS", "BRACES_FUN", "CASE", "CBRACKET", "CELL", "CHAPTERS", "CID", "COLON", "COLUMNS", "COMMA", "COMMENT", 
        "CREATE", "DIMENSION", "DIMENSIONS_COUNT", "DOT", "DOUBLE", "DOUBLE_END_BRACKET", "DRILLTHROUGH", "DROP", "DYNAMIC", "ELSE", "END", "EQ", "EXACT", "EXISTING", "FALSE", "FIRSTROW", "FROM", "FUNCTION", 
        "GE", "GLOBAL", "GT", "HIDDEN", "ID", "IDENTIFIER", "IS", "KPI", "LBRACE", "LE", "LEVELS_COUNT", "LINE_COMMENT", "LPAREN", "LT", "MAXROWS", "MEMBER", "MINUS", "NE", "NON_EMPTY", "NON_VISUAL", 
        "NOT", "NULL", "NUMBER", "OBRACKET", "ON", "OPPOSITE", "OR", "PAGES", "PARENS_FUN", "PLUS", "POW", "PROPERTIES", "QUOTE", "QUOTED_ID", "RBRACE", "REFRESH", "RETURN", "ROWS", "RPAREN", "SECTIONS", 
        "SELECT", "SEMICOLON", "SESSION", "SET", "SIMPLEQUOTEDSTRING", "SOLIDUS", "STATIC", "STRING", "THEN", "TRUE", "UNARY_FUN", "UPDATE", "WHEN", "WHERE", "WITH", "WS", "XOR"
    };

    /**
     * -1 is the type the node stream reports once it is past its last node. member_specification
     * and kpi_specification test for it to decide that no property list follows a definition's
     * body.
     */
    public static final int EOF=-1;
    /**
     * Token types from 4 upward identify the nodes of trees built by MDXParser. Rules compare
     * input.LA(1) with them. build_string treats the whole band from AMP_QUOTED_ID to XOR as "any
     * real node", so a type outside that band is never accepted there.
     */
    public static final int AMP_QUOTED_ID=4;
    public static final int AND=5;
    public static final int AS=6;
    public static final int ASTERISK=7;
    /**
     * AXIS, BRACES_FUN and CASE are consecutive (8 to 10), and ASTERISK (7) directly precedes
     * them. The lookahead tests in value_expression, unary, function, exp_list and case_expression
     * use ">= AXIS && <= CASE" or ">= ASTERISK && <= CASE" as ranges, so renumbering these
     * constants changes which nodes those rules accept.
     */
    public static final int AXIS=8;
    public static final int BRACES_FUN=9;
    public static final int CASE=10;
    public static final int CBRACKET=11;
    public static final int CELL=12;
    public static final int CHAPTERS=13;
    public static final int CID=14;
    public static final int COLON=15;
    public static final int COLUMNS=16;
    public static final int COMMA=17;
    public static final int COMMENT=18;
    public static final int CREATE=19;
    public static final int DIMENSION=20;
    public static final int DIMENSIONS_COUNT=21;
    /**
     * DOT and DOUBLE (22 and 23) are tested as one range in the lookahead sets. The same holds for
     * NULL and NUMBER, MINUS and NE, PLUS and POW, PARENS_FUN to POW, FUNCTION and GE,
     * SIMPLEQUOTEDSTRING and SOLIDUS, and TRUE and UNARY_FUN.
     */
    public static final int DOT=22;
    public static final int DOUBLE=23;
    public static final int DOUBLE_END_BRACKET=24;
    public static final int DRILLTHROUGH=25;
    public static final int DROP=26;
    public static final int DYNAMIC=27;
    public static final int ELSE=28;
    public static final int END=29;
    public static final int EQ=30;
    public static final int EXACT=31;
    public static final int EXISTING=32;
    public static final int FALSE=33;
    public static final int FIRSTROW=34;
    public static final int FROM=35;
    public static final int FUNCTION=36;
    public static final int GE=37;
    public static final int GLOBAL=38;
    public static final int GT=39;
    public static final int HIDDEN=40;
    public static final int ID=41;
    public static final int IDENTIFIER=42;
    public static final int IS=43;
    public static final int KPI=44;
    public static final int LBRACE=45;
    public static final int LE=46;
    public static final int LEVELS_COUNT=47;
    public static final int LINE_COMMENT=48;
    public static final int LPAREN=49;
    public static final int LT=50;
    public static final int MAXROWS=51;
    public static final int MEMBER=52;
    public static final int MINUS=53;
    public static final int NE=54;
    public static final int NON_EMPTY=55;
    public static final int NON_VISUAL=56;
    public static final int NOT=57;
    public static final int NULL=58;
    public static final int NUMBER=59;
    public static final int OBRACKET=60;
    public static final int ON=61;
    public static final int OPPOSITE=62;
    public static final int OR=63;
    public static final int PAGES=64;
    public static final int PARENS_FUN=65;
    public static final int PLUS=66;
    public static final int POW=67;
    public static final int PROPERTIES=68;
    public static final int QUOTE=69;
    public static final int QUOTED_ID=70;
    public static final int RBRACE=71;
    public static final int REFRESH=72;
    public static final int RETURN=73;
    public static final int ROWS=74;
    public static final int RPAREN=75;
    public static final int SECTIONS=76;
    public static final int SELECT=77;
    public static final int SEMICOLON=78;
    public static final int SESSION=79;
    public static final int SET=80;
    public static final int SIMPLEQUOTEDSTRING=81;
    public static final int SOLIDUS=82;
    public static final int STATIC=83;
    public static final int STRING=84;
    public static final int THEN=85;
    public static final int TRUE=86;
    public static final int UNARY_FUN=87;
    public static final int UPDATE=88;
    public static final int WHEN=89;
    public static final int WHERE=90;
    public static final int WITH=91;
    public static final int WS=92;
    public static final int XOR=93;

    protected static final boolean CASE_SENSITIVE = false;

    // delegates
    public TreeParser[] getDelegates() {
        return new TreeParser[] {
        };
    }

    /**
     * Starts from a fresh RecognizerSharedState, so the follow stack is empty and no
     * error-recovery flag is set. The two-argument form lets a caller supply its own state object.
     */
    public MDXSemanticTreeBuilder(TreeNodeStream input) {
        this(input, new RecognizerSharedState());
    }
    /**
     * TreeParser keeps the stream as input and the shared state as state. The state._fsp counter
     * decremented after each sub-rule call, and the errorRecovery flag read by reportError, live
     * in that object.
     */
    public MDXSemanticTreeBuilder(TreeNodeStream input, RecognizerSharedState state) {
        super(input, state);
    }


    public String[] getTokenNames() { return MDXSemanticTreeBuilder.tokenNames; }
    public String getGrammarFileName() { return "com\\syvirel\\pivot\\mdx\\parser\\impl\\MDXSemanticTreeBuilder.g"; }


        private static Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");
        
        // Parser failure error
        public void emitErrorMessage (String msg) {
        	// ANTLR's reportError formats each syntax error and hands it to this hook. Throwing
        	// here ends the walk at the first reported error instead of printing it and
        	// continuing. The overridden method declares no checked exceptions, so
        	// MdxRuntimeException is unchecked and leaves through every rule's
        	// RecognitionException catch. recover therefore runs only when reportError returns
        	// without reporting, which happens while the errorRecovery flag is already set.
        	throw new MdxRuntimeException("Parser failure: " + msg);
        }
        
        /**
         * Helper to extract the textual value of an expression if it represents a string literal.
         * 
         * @param e expression
         * @return <code>null</code> if the expression isn't a simple-quoted or unquoted string literal,
         *         the textual value without the quotes otherwise
         */
    public static String asStringLiteral(IExpression e) {
    	// The declared type is tested first, then the interface. An expression typed STRING that
    	// is not an IStringLiteral also gives null.
    	if (e.getType() == Type.STRING && e instanceof IStringLiteral) {
    		IStringLiteral lit = (IStringLiteral) e;
    		
    		// A literal with a null value, or with any other quote kind, falls through to the
    		// final null.
    		if (lit.getValue() != null
    				&& (lit.quoteType() == IStringLiteral.Quotes.SIMPLE
    					|| lit.quoteType() == IStringLiteral.Quotes.NONE)) {
    			
				return lit.getValue().toString();
    		}
    	}
    	return null;
    }
    
        /**
         * Parses the expression given in string form.
         * If <code>removeQuotes</code> is <code>true</code>, the first and the last
         * characters (the quotes) are not part of the parsed expression.
         * 
         * @param expression expression to parse
         * @param removeQuotes whether to remove quotes
         * @return parsed expression
         * @throws RecognitionException 
         */
    public static IExpression parseExpression(String expression, boolean removeQuotes) throws RecognitionException {

    	// Remove trailing quote
    	char[] chars = expression.toCharArray();
    	// With removeQuotes the stream length stops one character short, which drops the closing
    	// quote. The opening quote is skipped by the consume below. For a 5-character input such
    	// as 'abc', l is 4, the stream covers indices 0 to 3, and after consume the lexer sees
    	// abc. Nothing checks that the first and last characters are really quotes.
    	int l = removeQuotes ? chars.length - 1 : chars.length;
    	
    	// Case-insensitive parsing here
    	CharStream stream = new IgnoreCaseANTLRStringStream(chars, l);
    	// Skip leading quote
    	if (removeQuotes) {
    		// Consuming before the lexer is created moves the stream's start past the opening
    		// quote, so the lexer's first token begins at the second character.
    		stream.consume();
    	}
    	
    	// The lexer feeds a token stream. The parser's isolated_expression rule turns it into the
    	// CommonTree that the walker below reads.
    	MDXLexer lexer = new MDXLexer(stream);
    	TokenStream tokenStream = new CommonTokenStream(lexer);
    	MDXParser parser = new MDXParser(tokenStream);
    	MDXParser.isolated_expression_return isolated_expression = parser.isolated_expression();

    	// Generate string tree
    	TreeNodeStream nodeStream = new CommonTreeNodeStream(isolated_expression.getTree());
    	// A new walker over the new tree. The caller's walker, its stream position and its follow
    	// stack are untouched. set_specification, member_specification and kpi_specification call
    	// this method in the middle of their own walk and rely on that separation.
    	MDXSemanticTreeBuilder treeBuilder = new MDXSemanticTreeBuilder(nodeStream);
    	
    	// Walk tree and generate expression
    	return treeBuilder.isolated_expression();
    }
    
    /**
     * Same lexer, parser and walker chain as parseExpression, but through the isolated_compound_id
     * rules, so the input must be a single compound name. It uses a plain ANTLRStringStream rather
     * than the IgnoreCaseANTLRStringStream of parseExpression, and it strips no quotes.
     */
    public static ICompoundIdentifier parseUniqueName(String expression) throws RecognitionException {
    	
        // Parse string to a string tree
        CharStream stream = new ANTLRStringStream(expression);
        MDXLexer lexer = new MDXLexer(stream);
        TokenStream tokenStream = new CommonTokenStream(lexer);
        MDXParser parser = new MDXParser(tokenStream);
        MDXParser.isolated_compound_id_return exp = parser.isolated_compound_id();
        
        // Generate string tree
        TreeNodeStream nodeStream = new CommonTreeNodeStream(exp.getTree());
        MDXSemanticTreeBuilder treeBuilder = new MDXSemanticTreeBuilder(nodeStream);
        
        // Walk tree and generate expression
        return treeBuilder.isolated_compound_id();
    }


    /**
     * Entry rule for an expression tree parsed on its own, as built by parseExpression. It returns
     * what expression builds, or null when an error is reported and recovery returns.
     */
    public final IExpression isolated_expression() throws RecognitionException {
        IExpression exp = null;

        IExpression e =null;

        try {
            // pushFollow records where matching may resume if the sub-rule fails, and the
            // state._fsp decrement right after the call pops that entry. Every sub-rule call in
            // this class is bracketed the same way. Dropping either half leaves the follow stack
            // unbalanced for later recovery.
            pushFollow(FOLLOW_expression_in_isolated_expression57);
            e=expression();

            state._fsp--;

            exp = e;
        }
        catch (RecognitionException re) {
            // reportError passes the message to emitErrorMessage, which throws, so the rule
            // normally ends here. recover, which skips nodes to resynchronise, runs only if
            // reportError returned because the errorRecovery flag was already set; exp then stays
            // null.
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * Dispatches on the statement's leading node. SELECT, DRILLTHROUGH, UPDATE, DROP and REFRESH
     * decide alone. CREATE needs up to three more nodes of lookahead, because member, set and KPI
     * definitions all start with it and HIDDEN and SESSION may come before the distinguishing
     * node.
     */
    public final IStatement mdx_statement() throws RecognitionException {
        IStatement o = null;

        ISelectStatement select =null;
        IDrillthroughStatement dt =null;
        ICreateStatement kpi =null;
        ICreateStatement m =null;
        ICreateSetStatement s =null;
        ICreateStatement update =null;
        IDropStatement drop =null;
        IRefreshStatement refresh =null;

        try {
            // alt1 numbers the alternatives in the order of the second switch: 1 select, 2
            // drillthrough, 3 KPI, 4 member, 5 set, 6 update, 7 drop, 8 refresh.
            int alt1=8;
            switch ( input.LA(1) ) {
            case CREATE:
                {
                // After CREATE, DYNAMIC, STATIC or SET can only start a set definition, KPI a KPI
                // and MEMBER a member. HIDDEN is shared by members and sets, so the node after it
                // decides. For example, CREATE HIDDEN SET gives alternative 5 and CREATE HIDDEN
                // MEMBER gives alternative 4.
                switch ( input.LA(2) ) {
                case DYNAMIC:
                case SET:
                case STATIC:
                    alt1=5;
                    break;
                case HIDDEN:
                    {
                    int LA1_9 = input.LA(3);

                    if ( (LA1_9==MEMBER) ) {
                        alt1=4;
                    }
                    else if ( (LA1_9==SET) ) {
                        alt1=5;
                    }
                    else {
                        // The consumes move the stream onto the offending node so the
                        // NoViableAltException records it. The rewind in the finally block
                        // restores the marked position before the exception leaves, so recovery
                        // starts from CREATE, not from the middle of the statement.
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 1, 9, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                    }
                    }
                    break;
                case KPI:
                    alt1=3;
                    break;
                case MEMBER:
                    alt1=4;
                    break;
                // SESSION shifts every test by one node; for example, CREATE SESSION HIDDEN MEMBER
                // is decided at LA(4). KPI is not listed here, so CREATE SESSION KPI reaches the
                // default error branch.
                case SESSION:
                    {
                    switch ( input.LA(3) ) {
                    case DYNAMIC:
                    case SET:
                    case STATIC:
                        alt1=5;
                        break;
                    case HIDDEN:
                        {
                        int LA1_9 = input.LA(4);

                        if ( (LA1_9==MEMBER) ) {
                            alt1=4;
                        }
                        else if ( (LA1_9==SET) ) {
                            alt1=5;
                        }
                        else {
                            int nvaeMark = input.mark();
                            try {
                                for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
                                    input.consume();
                                }
                                NoViableAltException nvae =
                                    new NoViableAltException("", 1, 9, input);

                                throw nvae;
                            } finally {
                                input.rewind(nvaeMark);
                            }
                        }
                        }
                        break;
                    case MEMBER:
                        alt1=4;
                        break;
                    default:
                        {
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 1, 8, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                        }
                    }
                    }
                    break;
                // None of the accepted nodes follows CREATE. One consume puts the error on the
                // node after CREATE before the stream is rewound.
                default:
                    {
                    int nvaeMark = input.mark();
                    try {
                        input.consume();
                        NoViableAltException nvae =
                            new NoViableAltException("", 1, 3, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                    }
                }
                }
                break;
            case DRILLTHROUGH:
                alt1=2;
                break;
            case DROP:
                alt1=7;
                break;
            case REFRESH:
                alt1=8;
                break;
            case SELECT:
                alt1=1;
                break;
            case UPDATE:
                alt1=6;
                break;
            // Any other leading node fails at once. The offending node is already LA(1), so no
            // consume is needed before the exception.
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 1, 0, input);

                throw nvae;
            }

            // Each branch stores its sub-rule's result in o. A null result from a sub-rule whose
            // error recovery returned is passed on unchanged.
            switch (alt1) {
                case 1 :
                    pushFollow(FOLLOW_select_statement_in_mdx_statement78);
                    select=select_statement();
                    state._fsp--;
                    o = select;
                    break;
                case 2 :
                    pushFollow(FOLLOW_drillthrough_statement_in_mdx_statement89);
                    dt=drillthrough_statement();
                    state._fsp--;
                    o = dt;
                    break;
                case 3 :
                    pushFollow(FOLLOW_create_kpi_statement_in_mdx_statement100);
                    kpi=create_kpi_statement();
                    state._fsp--;
                    o = kpi;
                    break;
                case 4 :
                    pushFollow(FOLLOW_create_member_statement_in_mdx_statement111);
                    m=create_member_statement();
                    state._fsp--;
                    o = m;
                    break;
                case 5 :
                    pushFollow(FOLLOW_create_set_statement_in_mdx_statement122);
                    s=create_set_statement();
                    state._fsp--;
                    o = s;
                    break;
                case 6 :
                    pushFollow(FOLLOW_update_member_statement_in_mdx_statement133);
                    update=update_member_statement();
                    state._fsp--;
                    o = update;
                    break;
                case 7 :
                    pushFollow(FOLLOW_drop_statement_in_mdx_statement144);
                    drop=drop_statement();
                    state._fsp--;
                    o = drop;
                    break;
                case 8 :
                    pushFollow(FOLLOW_refresh_statement_in_mdx_statement155);
                    refresh=refresh_statement();
                    state._fsp--;
                    o = refresh;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return o;
    }


    /**
     * Reads a DRILLTHROUGH node whose children come in a fixed order: an optional MAXROWS value,
     * an optional FIRSTROW value, the SELECT tree and an optional RETURN list. Because the order
     * is fixed, FIRSTROW before MAXROWS fails: the SELECT match then meets MAXROWS.
     */
    public final IDrillthroughStatement drillthrough_statement() throws RecognitionException {
        IDrillthroughStatement dtStatement = null;

        CommonTree a=null;
        CommonTree b=null;
        ISelectStatement select =null;
        List<IReturnColumn> cols =null;

        try {
            match(input,DRILLTHROUGH,FOLLOW_DRILLTHROUGH_in_drillthrough_statement176); 

            // DOWN enters the DRILLTHROUGH node's children, and the UP matched after the RETURN
            // check leaves them. Every optional part is looked for between the two.
            match(input, Token.DOWN, null); 
            int alt2=2;
            int LA2_0 = input.LA(1);

            if ( (LA2_0==MAXROWS) ) {
                alt2=1;
            }
            switch (alt2) {
                case 1 :
                    match(input,MAXROWS,FOLLOW_MAXROWS_in_drillthrough_statement179); 
                    // The NUMBER node is kept and converted only later, so a missing clause can be
                    // told apart from a value: a stays null when there is no MAXROWS.
                    a=(CommonTree)match(input,NUMBER,FOLLOW_NUMBER_in_drillthrough_statement183); 
                    break;
            }

            int alt3=2;
            int LA3_0 = input.LA(1);

            if ( (LA3_0==FIRSTROW) ) {
                alt3=1;
            }
            switch (alt3) {
                case 1 :
                    match(input,FIRSTROW,FOLLOW_FIRSTROW_in_drillthrough_statement188); 
                    // Same as MAXROWS: b stays null when FIRSTROW is absent.
                    b=(CommonTree)match(input,NUMBER,FOLLOW_NUMBER_in_drillthrough_statement192); 
                    break;
            }

            pushFollow(FOLLOW_select_block_in_drillthrough_statement198);
            select=select_block();
            state._fsp--;

            int alt4=2;
            int LA4_0 = input.LA(1);

            // RETURN is the only optional part after the select block; any other node must be the
            // closing UP.
            if ( (LA4_0==RETURN) ) {
                alt4=1;
            }
            switch (alt4) {
                case 1 :
                    pushFollow(FOLLOW_return_dt_columns_in_drillthrough_statement203);
                    cols=return_dt_columns();
                    state._fsp--;
                    break;
            }

            // After UP, each kept NUMBER node becomes an Integer through Integer.parseInt, or null
            // when its clause was missing. A text past int range, such as 3000000000, makes
            // parseInt throw NumberFormatException, which the RecognitionException catch does not
            // handle.
            match(input, Token.UP, null); 

            // Creates the drillthrough statement
            dtStatement = new DrillthroughStatement((a != null) ? Integer.parseInt(a.getText()) : null,
                    (b != null) ? Integer.parseInt(b.getText()) : null,
                            select,
                            cols);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return dtStatement;
    }


    /**
     * Collects the RETURN node's children, each a FUNCTION or CID subtree, in source order. The
     * loop requires at least one child, so a RETURN node without columns raises
     * EarlyExitException.
     */
    public final List<IReturnColumn> return_dt_columns() throws RecognitionException {
        List<IReturnColumn> dtColumns = null;

        IReturnColumn col =null;

        try {
            // The list is created before RETURN is matched, so after a recovered error the caller
            // receives a list, possibly partial, rather than null.
            dtColumns = new ArrayList<IReturnColumn>(); 
            match(input,RETURN,FOLLOW_RETURN_in_return_dt_columns230); 

            match(input, Token.DOWN, null); 
            int cnt5=0;
            loop5:
            do {
                int alt5=2;
                int LA5_0 = input.LA(1);

                // Only FUNCTION and CID can start a column. Any other node ends the loop, and the
                // UP that closes RETURN must come next.
                if ( (LA5_0==CID||LA5_0==FUNCTION) ) {
                    alt5=1;
                }

                switch (alt5) {
            	case 1 :
            	    pushFollow(FOLLOW_dt_column_in_return_dt_columns235);
            	    col=dt_column();
            	    state._fsp--;

            	    dtColumns.add(col);
            	    break;

            	default :
            	    // cnt5 counts the columns read so far. Reaching the default branch with none
            	    // read is the one case that raises the early-exit error.
            	    if ( cnt5 >= 1 ) break loop5;
                        EarlyExitException eee =
                            new EarlyExitException(5, input);
                        throw eee;
                }
                cnt5++;
            } while (true);

            match(input, Token.UP, null); 
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return dtColumns;
    }


    /**
     * FUNCTION leads to drillthrough_function, which applies a return function registered with
     * FunctionUtil to an optional column. CID leads to a plain column name wrapped in a
     * ReturnElement.
     */
    public final IReturnColumn dt_column() throws RecognitionException {
        IReturnColumn o = null;

        IReturnFunction f =null;
        IReturnElement id =null;

        try {
            int alt6=2;
            int LA6_0 = input.LA(1);

            if ( (LA6_0==FUNCTION) ) {
                alt6=1;
            }
            else if ( (LA6_0==CID) ) {
                alt6=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 6, 0, input);

                throw nvae;
            }
            switch (alt6) {
                case 1 :
                    pushFollow(FOLLOW_drillthrough_function_in_dt_column258);
                    f=drillthrough_function();
                    state._fsp--;
                    o = f;
                    break;
                case 2 :
                    pushFollow(FOLLOW_drillthrough_compound_id_in_dt_column266);
                    id=drillthrough_compound_id();
                    state._fsp--;
                    o = id;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return o;
    }


    /**
     * Thin wrapper around select_block. A top-level SELECT and the SELECT inside DRILLTHROUGH both
     * go through select_block and so build the same SelectStatement.
     */
    public final ISelectStatement select_statement() throws RecognitionException {
        ISelectStatement selectStatement = null;

        ISelectStatement e =null;

        try {
            pushFollow(FOLLOW_select_block_in_select_statement285);
            e=select_block();
            state._fsp--;

            selectStatement =e;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return selectStatement;
    }


    /**
     * Children of SELECT in a fixed order: optional WITH formulas, an optional AXIS list, FROM,
     * the cube or sub-select, an optional WHERE slicer and optional cell properties. Absent
     * clauses stay null and are passed to SelectStatement as null, not as empty lists.
     */
    public final ISelectStatement select_block() throws RecognitionException {
        ISelectStatement selectStatement = null;

        List<IFormulaSpecification> f =null;
        List<IAxisSpecification> a =null;
        IFromClause from =null;
        IAxisSpecification s =null;
        List<String> cp =null;

        try {
            match(input,SELECT,FOLLOW_SELECT_in_select_block303); 

            match(input, Token.DOWN, null); 
            int alt7=2;
            int LA7_0 = input.LA(1);

            if ( (LA7_0==WITH) ) {
                alt7=1;
            }
            switch (alt7) {
                case 1 :
                    // WITH and the first formula are siblings, not parent and child. WITH is
                    // matched first, then formula_specification_list reads the MEMBER and SET
                    // nodes that follow it.
                    match(input,WITH,FOLLOW_WITH_in_select_block306); 
                    pushFollow(FOLLOW_formula_specification_list_in_select_block310);
                    f=formula_specification_list();
                    state._fsp--;
                    break;
            }

            int alt8=2;
            int LA8_0 = input.LA(1);

            // Axes are optional: a query whose tree goes straight to FROM leaves a null.
            if ( (LA8_0==AXIS) ) {
                alt8=1;
            }
            switch (alt8) {
                case 1 :
                    pushFollow(FOLLOW_axis_specification_list_in_select_block317);
                    a=axis_specification_list();
                    state._fsp--;
                    break;
            }

            // FROM is mandatory. A missing FROM fails the match, which reports the error and so
            // raises MdxRuntimeException through emitErrorMessage.
            match(input,FROM,FOLLOW_FROM_in_select_block321); 

            pushFollow(FOLLOW_from_clause_in_select_block325);
            from=from_clause();
            state._fsp--;

            int alt9=2;
            int LA9_0 = input.LA(1);

            // WHERE and its expression are siblings too; the slicer expression is the node after
            // WHERE.
            if ( (LA9_0==WHERE) ) {
                alt9=1;
            }
            switch (alt9) {
                case 1 :
                    match(input,WHERE,FOLLOW_WHERE_in_select_block330); 
                    pushFollow(FOLLOW_slicer_specification_in_select_block334);
                    s=slicer_specification();
                    state._fsp--;
                    break;
            }

            int alt10=2;
            int LA10_0 = input.LA(1);

            // CELL is optional before PROPERTIES, so either node starts the cell-properties part.
            // cell_props matches CELL only when it is present.
            if ( (LA10_0==CELL||LA10_0==PROPERTIES) ) {
                alt10=1;
            }
            switch (alt10) {
                case 1 :
                    pushFollow(FOLLOW_cell_props_in_select_block341);
                    cp=cell_props();
                    state._fsp--;
                    break;
            }

            match(input, Token.UP, null); 

            // The arguments are formulas, axes, slicer, from clause and cell properties, in that
            // order. The slicer comes before the from clause here even though it follows it in the
            // tree.
            selectStatement = new SelectStatement(f,
                    a,
                    s, from, cp);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return selectStatement;
    }


    /**
     * Same CREATE lookahead as mdx_statement, limited to definition statements, so SELECT,
     * DRILLTHROUGH and REFRESH are rejected. The alternatives are 1 KPI, 2 member, 3 set, 4 update
     * and 5 drop.
     */
    public final IStatement mdx_definition_statement() throws RecognitionException {
        IStatement o = null;

        ICreateStatement kpi =null;
        ICreateStatement m =null;
        ICreateSetStatement s =null;
        ICreateStatement update =null;
        IDropStatement drop =null;

        try {
            int alt11=5;
            switch ( input.LA(1) ) {
            case CREATE:
                {
                switch ( input.LA(2) ) {
                case DYNAMIC:
                case SET:
                case STATIC:
                    alt11=3;
                    break;
                case HIDDEN:
                    {
                    int LA11_6 = input.LA(3);

                    if ( (LA11_6==MEMBER) ) {
                        alt11=2;
                    }
                    else if ( (LA11_6==SET) ) {
                        alt11=3;
                    }
                    else {
                        // As in mdx_statement, the consumes position the error on the node after
                        // HIDDEN, and the rewind restores the stream before the exception leaves.
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 11, 6, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                    }
                    }
                    break;
                case KPI:
                    alt11=1;
                    break;
                case MEMBER:
                    alt11=2;
                    break;
                // With SESSION every test moves one node further. KPI after SESSION is not
                // accepted and falls to the default branch.
                case SESSION:
                    {
                    switch ( input.LA(3) ) {
                    case DYNAMIC:
                    case SET:
                    case STATIC:
                        alt11=3;
                        break;
                    case HIDDEN:
                        {
                        int LA11_6 = input.LA(4);

                        if ( (LA11_6==MEMBER) ) {
                            alt11=2;
                        }
                        else if ( (LA11_6==SET) ) {
                            alt11=3;
                        }
                        else {
                            int nvaeMark = input.mark();
                            try {
                                for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
                                    input.consume();
                                }
                                NoViableAltException nvae =
                                    new NoViableAltException("", 11, 6, input);

                                throw nvae;
                            } finally {
                                input.rewind(nvaeMark);
                            }
                        }
                        }
                        break;
                    case MEMBER:
                        alt11=2;
                        break;
                    default:
                        {
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 11, 5, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                        }
                    }
                    }
                    break;
                default:
                    {
                    int nvaeMark = input.mark();
                    try {
                        input.consume();
                        NoViableAltException nvae =
                            new NoViableAltException("", 11, 1, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                    }
                }
                }
                break;
            case DROP:
                alt11=5;
                break;
            case UPDATE:
                alt11=4;
                break;
            // A leading node other than CREATE, UPDATE or DROP fails without any consume.
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 11, 0, input);

                throw nvae;
            }

            switch (alt11) {
                case 1 :
                    pushFollow(FOLLOW_create_kpi_statement_in_mdx_definition_statement368);
                    kpi=create_kpi_statement();
                    state._fsp--;
                    o = kpi;
                    break;
                case 2 :
                    pushFollow(FOLLOW_create_member_statement_in_mdx_definition_statement379);
                    m=create_member_statement();
                    state._fsp--;
                    o = m;
                    break;
                case 3 :
                    pushFollow(FOLLOW_create_set_statement_in_mdx_definition_statement390);
                    s=create_set_statement();
                    state._fsp--;
                    o = s;
                    break;
                case 4 :
                    pushFollow(FOLLOW_update_member_statement_in_mdx_definition_statement401);
                    update=update_member_statement();
                    state._fsp--;
                    o = update;
                    break;
                case 5 :
                    pushFollow(FOLLOW_drop_statement_in_mdx_definition_statement412);
                    drop=drop_statement();
                    state._fsp--;
                    o = drop;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return o;
    }


    /**
     * Accepts only member and set creation. CREATE KPI and any leading node other than CREATE
     * fail. The HIDDEN and SESSION tests match those in mdx_statement; alternative 1 is a member
     * and alternative 2 a set.
     */
    public final ICreateStatement create_statement() throws RecognitionException {
        ICreateStatement o = null;

        ICreateStatement m =null;
        ICreateSetStatement s =null;

        try {
            int alt12=2;
            int LA12_0 = input.LA(1);

            // CREATE is tested without consuming it; the switch below then inspects LA(2) and
            // beyond.
            if ( (LA12_0!=CREATE) ) {
                NoViableAltException nvae =
                    new NoViableAltException("", 12, 0, input);

                throw nvae;
            }
            switch ( input.LA(2) ) {
            case DYNAMIC:
            case SET:
            case STATIC:
                alt12=2;
                break;
            case HIDDEN:
                {
                int LA12_3 = input.LA(3);

                if ( (LA12_3==MEMBER) ) {
                    alt12=1;
                }
                else if ( (LA12_3==SET) ) {
                    alt12=2;
                }
                else {
                    // Mark, consume two, throw and rewind, so the error points at the node after
                    // HIDDEN and the stream is unchanged when recovery starts.
                    int nvaeMark = input.mark();
                    try {
                        for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                            input.consume();
                        }
                        NoViableAltException nvae =
                            new NoViableAltException("", 12, 3, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                }
                }
                break;
            case MEMBER:
                alt12=1;
                break;
            case SESSION:
                {
                switch ( input.LA(3) ) {
                case DYNAMIC:
                case SET:
                case STATIC:
                    alt12=2;
                    break;
                case HIDDEN:
                    {
                    int LA12_3 = input.LA(4);

                    if ( (LA12_3==MEMBER) ) {
                        alt12=1;
                    }
                    else if ( (LA12_3==SET) ) {
                        alt12=2;
                    }
                    else {
                        int nvaeMark = input.mark();
                        try {
                            for (int nvaeConsume = 0; nvaeConsume < 3; nvaeConsume++) {
                                input.consume();
                            }
                            NoViableAltException nvae =
                                new NoViableAltException("", 12, 3, input);

                            throw nvae;
                        } finally {
                            input.rewind(nvaeMark);
                        }
                    }
                    }
                    break;
                case MEMBER:
                    alt12=1;
                    break;
                default:
                    {
                    int nvaeMark = input.mark();
                    try {
                        for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                            input.consume();
                        }
                        NoViableAltException nvae =
                            new NoViableAltException("", 12, 2, input);

                        throw nvae;
                    } finally {
                        input.rewind(nvaeMark);
                    }
                    }
                }
                }
                break;
            default:
                {
                int nvaeMark = input.mark();
                try {
                    input.consume();
                    NoViableAltException nvae =
                        new NoViableAltException("", 12, 1, input);

                    throw nvae;
                } finally {
                    input.rewind(nvaeMark);
                }
                }
            }

            switch (alt12) {
                case 1 :
                    pushFollow(FOLLOW_create_member_statement_in_create_statement434);
                    m=create_member_statement();
                    state._fsp--;
                    o = m;
                    break;
                case 2 :
                    pushFollow(FOLLOW_create_set_statement_in_create_statement445);
                    s=create_set_statement();
                    state._fsp--;
                    o = s;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return o;
    }


    /**
     * Flat sequence of siblings: CREATE, optional SESSION, optional STATIC or DYNAMIC, optional
     * HIDDEN, then the SET specification. SESSION is matched but not passed to CreateSetStatement.
     * eval stays null when neither STATIC nor DYNAMIC is present.
     */
    public final ICreateSetStatement create_set_statement() throws RecognitionException {
        ICreateSetStatement createStatement = null;

        ICreateSetStatement.EvaluationType eval =null;
        boolean hidden = false;
        IFormulaSpecification formula =null;

        try {
            match(input,CREATE,FOLLOW_CREATE_in_create_set_statement464); 

            int alt13=2;
            int LA13_0 = input.LA(1);

            if ( (LA13_0==SESSION) ) {
                alt13=1;
            }
            switch (alt13) {
                case 1 :
                    match(input,SESSION,FOLLOW_SESSION_in_create_set_statement467); 
                    break;
            }

            int alt14=2;
            int LA14_0 = input.LA(1);

            // The evaluation type is looked for before HIDDEN. With HIDDEN STATIC, the HIDDEN
            // branch runs and set_specification then finds STATIC where it expects SET.
            if ( (LA14_0==DYNAMIC||LA14_0==STATIC) ) {
                alt14=1;
            }
            switch (alt14) {
                case 1 :
                    pushFollow(FOLLOW_evaluation_type_in_create_set_statement474);
                    eval=evaluation_type();
                    state._fsp--;
                    break;
            }

            int alt15=2;
            int LA15_0 = input.LA(1);

            if ( (LA15_0==HIDDEN) ) {
                alt15=1;
            }
            switch (alt15) {
                case 1 :
                    pushFollow(FOLLOW_hidden_type_in_create_set_statement481);
                    hidden=hidden_type();
                    state._fsp--;
                    break;
            }

            pushFollow(FOLLOW_set_specification_in_create_set_statement487);
            formula=set_specification();
            state._fsp--;

            // hidden is false unless hidden_type ran; eval may be null.
            createStatement = new CreateSetStatement(formula, eval, hidden);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return createStatement;
    }


    /**
     * CREATE, optional SESSION, optional HIDDEN, then the MEMBER specification. The result is a
     * CreateOrUpdateMemberStatement with the update flag false; update_member_statement builds the
     * same type with the flag true.
     */
    public final ICreateStatement create_member_statement() throws RecognitionException {
        ICreateStatement createStatement = null;

        boolean hidden = false;
        IFormulaSpecification formula =null;

        try {
            match(input,CREATE,FOLLOW_CREATE_in_create_member_statement509); 

            int alt16=2;
            int LA16_0 = input.LA(1);

            if ( (LA16_0==SESSION) ) {
                alt16=1;
            }
            switch (alt16) {
                case 1 :
                    match(input,SESSION,FOLLOW_SESSION_in_create_member_statement512); 
                    break;
            }

            int alt17=2;
            int LA17_0 = input.LA(1);

            if ( (LA17_0==HIDDEN) ) {
                alt17=1;
            }
            switch (alt17) {
                case 1 :
                    pushFollow(FOLLOW_hidden_type_in_create_member_statement519);
                    hidden=hidden_type();
                    state._fsp--;
                    break;
            }

            pushFollow(FOLLOW_member_specification_in_create_member_statement525);
            formula=member_specification();
            state._fsp--;

            createStatement = new CreateOrUpdateMemberStatement(formula, false, hidden);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return createStatement;
    }


    /**
     * CREATE followed directly by the KPI specification. No SESSION or HIDDEN is read, which
     * matches the dispatchers choosing this rule only when KPI comes right after CREATE.
     */
    public final ICreateStatement create_kpi_statement() throws RecognitionException {
        ICreateStatement createStatement = null;

        IFormulaSpecification formula =null;

        try {
            match(input,CREATE,FOLLOW_CREATE_in_create_kpi_statement547); 

            pushFollow(FOLLOW_kpi_specification_in_create_kpi_statement551);
            formula=kpi_specification();
            state._fsp--;

            createStatement = new CreateStatement(formula);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return createStatement;
    }


    /**
     * UPDATE, optional SESSION, optional HIDDEN, then formula_specification, which accepts a
     * MEMBER or a SET definition. Either way the result is a CreateOrUpdateMemberStatement with
     * the update flag true.
     */
    public final ICreateStatement update_member_statement() throws RecognitionException {
        ICreateStatement updateStatement = null;

        boolean hidden = false;
        IFormulaSpecification formula =null;

        try {
            match(input,UPDATE,FOLLOW_UPDATE_in_update_member_statement574); 

            int alt18=2;
            int LA18_0 = input.LA(1);

            if ( (LA18_0==SESSION) ) {
                alt18=1;
            }
            switch (alt18) {
                case 1 :
                    match(input,SESSION,FOLLOW_SESSION_in_update_member_statement577); 
                    break;
            }

            int alt19=2;
            int LA19_0 = input.LA(1);

            if ( (LA19_0==HIDDEN) ) {
                alt19=1;
            }
            switch (alt19) {
                case 1 :
                    pushFollow(FOLLOW_hidden_type_in_update_member_statement584);
                    hidden=hidden_type();
                    state._fsp--;
                    break;
            }

            pushFollow(FOLLOW_formula_specification_in_update_member_statement590);
            formula=formula_specification();
            state._fsp--;

            updateStatement = new CreateOrUpdateMemberStatement(formula, true, hidden);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return updateStatement;
    }


    /**
     * DROP, optional SESSION, then a name-only specification for a MEMBER, SET or KPI. No body is
     * read, so the specification carries an empty expression string.
     */
    public final IDropStatement drop_statement() throws RecognitionException {
        IDropStatement dropStatement = null;

        IStringFormulaSpecification formula =null;

        try {
            match(input,DROP,FOLLOW_DROP_in_drop_statement613); 

            int alt20=2;
            int LA20_0 = input.LA(1);

            if ( (LA20_0==SESSION) ) {
                alt20=1;
            }
            switch (alt20) {
                case 1 :
                    match(input,SESSION,FOLLOW_SESSION_in_drop_statement616); 
                    break;
            }

            pushFollow(FOLLOW_formula_name_specification_in_drop_statement622);
            formula=formula_name_specification();
            state._fsp--;

            dropStatement = new DropStatement(formula);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return dropStatement;
    }


    /**
     * REFRESH followed by one or more arbitrary sibling nodes. build_string joins their texts, and
     * the StringBuilder itself, not a String, is passed to RefreshStatement.
     */
    public final IRefreshStatement refresh_statement() throws RecognitionException {
        IRefreshStatement refreshStatement = null;

        StringBuilder id =null;

        try {
            match(input,REFRESH,FOLLOW_REFRESH_in_refresh_statement644); 

            pushFollow(FOLLOW_build_string_in_refresh_statement648);
            id=build_string();
            state._fsp--;

            refreshStatement = new RefreshStatement(id);                
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return refreshStatement;
    }


    /**
     * Maps STATIC and DYNAMIC nodes to the EvaluationType constants. Any other node is an error;
     * callers only call this rule after seeing one of the two.
     */
    public final ICreateSetStatement.EvaluationType evaluation_type() throws RecognitionException {
        ICreateSetStatement.EvaluationType s = null;

        try {
            int alt21=2;
            int LA21_0 = input.LA(1);

            if ( (LA21_0==STATIC) ) {
                alt21=1;
            }
            else if ( (LA21_0==DYNAMIC) ) {
                alt21=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 21, 0, input);

                throw nvae;
            }
            switch (alt21) {
                case 1 :
                    match(input,STATIC,FOLLOW_STATIC_in_evaluation_type673); 
                    s = ICreateSetStatement.EvaluationType.STATIC;
                    break;
                case 2 :
                    match(input,DYNAMIC,FOLLOW_DYNAMIC_in_evaluation_type684); 
                    s = ICreateSetStatement.EvaluationType.DYNAMIC;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return s;
    }


    /**
     * Returns true once HIDDEN is matched. Callers only call this after seeing HIDDEN, so false
     * comes back only when the match failed and recovery returned.
     */
    public final boolean hidden_type() throws RecognitionException {
        boolean b = false;

        try {
            match(input,HIDDEN,FOLLOW_HIDDEN_in_hidden_type711); 

            b = true;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return b;
    }


    /**
     * SELECT subtree used as a FROM source. It reads like select_block, but it has an optional
     * leading NON_VISUAL instead of WITH and no cell properties. Its own FROM may hold another
     * sub-select, through from_clause.
     */
    public final ISubSelect sub_select() throws RecognitionException {
        ISubSelect select = null;

        CommonTree nv=null;
        List<IAxisSpecification> a =null;
        IFromClause from =null;
        IAxisSpecification s =null;

        try {
            match(input,SELECT,FOLLOW_SELECT_in_sub_select734); 

            match(input, Token.DOWN, null); 
            int alt22=2;
            int LA22_0 = input.LA(1);

            if ( (LA22_0==NON_VISUAL) ) {
                alt22=1;
            }
            switch (alt22) {
                case 1 :
                    nv=(CommonTree)match(input,NON_VISUAL,FOLLOW_NON_VISUAL_in_sub_select739); 
                    break;
            }

            int alt23=2;
            int LA23_0 = input.LA(1);

            if ( (LA23_0==AXIS) ) {
                alt23=1;
            }
            switch (alt23) {
                case 1 :
                    pushFollow(FOLLOW_axis_specification_list_in_sub_select746);
                    a=axis_specification_list();
                    state._fsp--;
                    break;
            }

            match(input,FROM,FOLLOW_FROM_in_sub_select750); 

            pushFollow(FOLLOW_from_clause_in_sub_select754);
            from=from_clause();
            state._fsp--;

            int alt24=2;
            int LA24_0 = input.LA(1);

            if ( (LA24_0==WHERE) ) {
                alt24=1;
            }
            switch (alt24) {
                case 1 :
                    match(input,WHERE,FOLLOW_WHERE_in_sub_select759); 
                    pushFollow(FOLLOW_slicer_specification_in_sub_select763);
                    s=slicer_specification();
                    state._fsp--;
                    break;
            }

            match(input, Token.UP, null); 

            // NON_VISUAL is recorded only as present or absent: nv != null becomes the flag. The
            // arguments are the flag, axes, slicer and from clause.
            select = new SubSelect((nv != null),
                    a, s, from);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return select;
    }


    /**
     * The four identifier node types (AXIS, DIMENSION, ID, QUOTED_ID) mean a cube name, and SELECT
     * means a nested sub-select. Both are wrapped in FromClause, whose constructor overload is
     * chosen by the argument's type.
     */
    public final IFromClause from_clause() throws RecognitionException {
        IFromClause from = null;

        IIdentifier c =null;
        ISubSelect s =null;

        try {
            int alt25=2;
            int LA25_0 = input.LA(1);

            if ( (LA25_0==AXIS||LA25_0==DIMENSION||LA25_0==ID||LA25_0==QUOTED_ID) ) {
                alt25=1;
            }
            else if ( (LA25_0==SELECT) ) {
                alt25=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 25, 0, input);

                throw nvae;
            }
            switch (alt25) {
                case 1 :
                    pushFollow(FOLLOW_cube_specification_in_from_clause789);
                    c=cube_specification();
                    state._fsp--;
                    from = new FromClause(c);
                    break;
                case 2 :
                    pushFollow(FOLLOW_sub_select_in_from_clause800);
                    s=sub_select();
                    state._fsp--;
                    from = new FromClause(s);
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return from;
    }


    /**
     * A WHERE expression becomes an AxisSpecification on IAxisName.SLICER, with the non-empty flag
     * false and null dimension properties, so the slicer has the same type as the query axes.
     */
    public final IAxisSpecification slicer_specification() throws RecognitionException {
        IAxisSpecification slicerSpec = null;

        IExpression e =null;

        try {
            pushFollow(FOLLOW_expression_in_slicer_specification820);
            e=expression();
            state._fsp--;

            slicerSpec = new AxisSpecification(IAxisName.SLICER, e, false, null);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return slicerSpec;
    }


    /**
     * Reads the consecutive MEMBER and SET formulas after WITH into a list in source order, at
     * least one. The first node that is neither, such as AXIS or FROM, ends the run.
     */
    public final List<IFormulaSpecification> formula_specification_list() throws RecognitionException {
        List<IFormulaSpecification> fList = null;

        IFormulaSpecification f =null;

        try {
            fList = new ArrayList<IFormulaSpecification>();
            int cnt26=0;
            loop26:
            do {
                int alt26=2;
                int LA26_0 = input.LA(1);

                if ( (LA26_0==MEMBER||LA26_0==SET) ) {
                    alt26=1;
                }

                switch (alt26) {
            	case 1 :
            	    pushFollow(FOLLOW_formula_specification_in_formula_specification_list846);
            	    f=formula_specification();
            	    state._fsp--;

                    fList.add(f);
            	    break;

            	default :
            	    if ( cnt26 >= 1 ) break loop26;
                        EarlyExitException eee =
                            new EarlyExitException(26, input);
                        throw eee;
                }
                cnt26++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fList;
    }


    /**
     * Matches a run of real token nodes (types AMP_QUOTED_ID to XOR) and concatenates their texts.
     * It stops at DOWN, UP or the end of the stream, and at least one node is required. The
     * builder is created first, so the result is never null.
     */
    public final StringBuilder build_string() throws RecognitionException {
        StringBuilder sb = null;

        CommonTree s=null;

        try {
            sb = new StringBuilder();
            int cnt27=0;
            loop27:
            do {
                int alt27=2;
                int LA27_0 = input.LA(1);

                if ( ((LA27_0 >= AMP_QUOTED_ID && LA27_0 <= XOR)) ) {
                    alt27=1;
                }

                switch (alt27) {
            	case 1 :
            	    // LT(1) is read before matchAny because matchAny moves past the node.
            	    s=(CommonTree)input.LT(1);

            	    // ANTLR's TreeParser.matchAny consumes the node and, when it has children, its
            	    // whole subtree, so only the root's text reaches the builder.
            	    matchAny(input); 

            	    // append(Object) uses CommonTree.toString, which returns the node's token
            	    // text. No separator is inserted, so nodes with texts a, + and b give a+b.
            	    sb.append(s);
            	    break;

            	default :
            	    if ( cnt27 >= 1 ) break loop27;
                        EarlyExitException eee =
                            new EarlyExitException(27, input);
                        throw eee;
                }
                cnt27++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return sb;
    }


    /**
     * MEMBER leads to member_specification and SET to set_specification. Both return an
     * IFormulaSpecification whose body has been walked as an expression.
     */
    public final IFormulaSpecification formula_specification() throws RecognitionException {
        IFormulaSpecification fSpec = null;

        IFormulaSpecification m =null;
        IFormulaSpecification s =null;

        try {
            int alt28=2;
            int LA28_0 = input.LA(1);

            if ( (LA28_0==MEMBER) ) {
                alt28=1;
            }
            else if ( (LA28_0==SET) ) {
                alt28=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 28, 0, input);

                throw nvae;
            }
            switch (alt28) {
                case 1 :
                    pushFollow(FOLLOW_member_specification_in_formula_specification897);
                    m=member_specification();
                    state._fsp--;
                    fSpec = m;
                    break;
                case 2 :
                    pushFollow(FOLLOW_set_specification_in_formula_specification906);
                    s=set_specification();
                    state._fsp--;
                    fSpec = s;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Like formula_specification, but the definition body is kept as raw text: MEMBER and SET lead
     * to the string-specification rules, which join the body nodes with build_string instead of
     * walking them as an expression.
     */
    public final IStringFormulaSpecification formula_string_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        IStringFormulaSpecification m =null;
        IStringFormulaSpecification s =null;

        try {
            int alt29=2;
            int LA29_0 = input.LA(1);

            if ( (LA29_0==MEMBER) ) {
                alt29=1;
            }
            else if ( (LA29_0==SET) ) {
                alt29=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 29, 0, input);

                throw nvae;
            }
            switch (alt29) {
                case 1 :
                    pushFollow(FOLLOW_member_string_specification_in_formula_string_specification928);
                    m=member_string_specification();
                    state._fsp--;
                    fSpec = m;
                    break;
                case 2 :
                    pushFollow(FOLLOW_set_string_specification_in_formula_string_specification938);
                    s=set_string_specification();
                    state._fsp--;
                    fSpec = s;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Name-only dispatch used by DROP: MEMBER, SET and KPI each lead to a rule that reads a name
     * and stores an empty body string.
     */
    public final IStringFormulaSpecification formula_name_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        IStringFormulaSpecification m =null;
        IStringFormulaSpecification s =null;
        IStringFormulaSpecification k =null;

        try {
            int alt30=3;
            switch ( input.LA(1) ) {
            case KPI:
                alt30=3;
                break;
            case MEMBER:
                alt30=1;
                break;
            case SET:
                alt30=2;
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 30, 0, input);

                throw nvae;
            }

            switch (alt30) {
                case 1 :
                    pushFollow(FOLLOW_member_name_specification_in_formula_name_specification961);
                    m=member_name_specification();
                    state._fsp--;
                    fSpec = m;
                    break;
                case 2 :
                    pushFollow(FOLLOW_set_name_specification_in_formula_name_specification971);
                    s=set_name_specification();
                    state._fsp--;
                    fSpec = s;
                    break;
                case 3 :
                    pushFollow(FOLLOW_kpi_name_specification_in_formula_name_specification981);
                    k=kpi_name_specification();
                    state._fsp--;
                    fSpec = k;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * SET, a CID name, then the body expression, all as siblings. The expression sub-rule may
     * return an AliasedSet if a further CID follows the body.
     */
    public final IFormulaSpecification set_specification() throws RecognitionException {
        IFormulaSpecification fSpec = null;

        ICompoundIdentifier s =null;
        IExpression e =null;

        try {
            match(input,SET,FOLLOW_SET_in_set_specification1002); 

            pushFollow(FOLLOW_set_name_in_set_specification1006);
            s=set_name();
            state._fsp--;

            pushFollow(FOLLOW_expression_in_set_specification1010);
            e=expression();
            state._fsp--;

            // Check if set expression has to be reparsed
            String str = asStringLiteral(e);
            // A body that is a single-quoted or unquoted string literal is treated as MDX source.
            // term has already removed its delimiters, so parseExpression is called with
            // removeQuotes false, and the expression parsed from the text replaces e.
            // Double-quoted literals stay strings.
            if (str != null) {
                // parseExpression runs its own lexer, parser and walker, so this walker's stream
                // position is not affected. A RecognitionException escaping it is caught below
                // like any error of this rule.
                e = parseExpression(str, false);
            }

            fSpec = new FormulaSpecification(IFormulaSpecification.DefinedType.Set, s, e);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Name plus raw body text: build_string joins the remaining sibling nodes, and
     * StringFormulaSpecification receives their text rather than a parsed expression. build_string
     * creates its builder before matching, so e is non-null at toString.
     */
    public final IStringFormulaSpecification set_string_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        ICompoundIdentifier s =null;
        StringBuilder e =null;

        try {
            match(input,SET,FOLLOW_SET_in_set_string_specification1030); 

            pushFollow(FOLLOW_set_name_in_set_string_specification1034);
            s=set_name();
            state._fsp--;

            pushFollow(FOLLOW_build_string_in_set_string_specification1038);
            e=build_string();
            state._fsp--;

            fSpec = new StringFormulaSpecification(IFormulaSpecification.DefinedType.Set, s, e.toString());
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Name only, as needed by DROP; the body string is empty.
     */
    public final IStringFormulaSpecification set_name_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        ICompoundIdentifier s =null;

        try {
            match(input,SET,FOLLOW_SET_in_set_name_specification1057); 

            pushFollow(FOLLOW_set_name_in_set_name_specification1061);
            s=set_name();
            state._fsp--;

            fSpec = new StringFormulaSpecification(IFormulaSpecification.DefinedType.Set, s, "");
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Set names are compound identifiers (a CID subtree), the same shape as member and KPI names.
     */
    public final ICompoundIdentifier set_name() throws RecognitionException {
        ICompoundIdentifier cid = null;

        ICompoundIdentifier c =null;

        try {
            pushFollow(FOLLOW_compound_id_in_set_name1084);
            c=compound_id();
            state._fsp--;

            cid = c;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cid;
    }


    /**
     * Member counterpart of set_string_specification: MEMBER, a CID name, then the raw body text
     * joined by build_string.
     */
    public final IStringFormulaSpecification member_string_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        ICompoundIdentifier m =null;
        StringBuilder e =null;

        try {
            match(input,MEMBER,FOLLOW_MEMBER_in_member_string_specification1104); 

            pushFollow(FOLLOW_member_name_in_member_string_specification1108);
            m=member_name();
            state._fsp--;

            pushFollow(FOLLOW_build_string_in_member_string_specification1112);
            e=build_string();
            state._fsp--;

            fSpec = new StringFormulaSpecification(IFormulaSpecification.DefinedType.Member, m, e.toString());
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Member name only, for DROP, with an empty body string.
     */
    public final IStringFormulaSpecification member_name_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        ICompoundIdentifier m =null;

        try {
            match(input,MEMBER,FOLLOW_MEMBER_in_member_name_specification1131); 

            pushFollow(FOLLOW_member_name_in_member_name_specification1135);
            m=member_name();
            state._fsp--;

            fSpec = new StringFormulaSpecification(IFormulaSpecification.DefinedType.Member, m, "");
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * MEMBER, a CID name, the body expression, then optional property definitions given as EQ
     * subtrees. The body is walked first, so an EQ inside the body belongs to an operator subtree
     * and never starts the property list.
     */
    public final IFormulaSpecification member_specification() throws RecognitionException {
        IFormulaSpecification fSpec = null;

        ICompoundIdentifier m =null;
        IExpression e =null;
        Map<IIdentifier, IExpression> mp =null;

        try {
            match(input,MEMBER,FOLLOW_MEMBER_in_member_specification1155); 

            pushFollow(FOLLOW_member_name_in_member_specification1159);
            m=member_name();
            state._fsp--;

            pushFollow(FOLLOW_expression_in_member_specification1163);
            e=expression();
            state._fsp--;

            int alt31=2;
            int LA31_0 = input.LA(1);

            // An EQ node directly after the body starts the property list. EOF, AXIS, FROM, MEMBER
            // or SET (the next clause or formula) mean there is none. alt31 starts at 2, so any
            // other node also skips the list and is left for the caller.
            if ( (LA31_0==EQ) ) {
                alt31=1;
            }
            else if ( (LA31_0==EOF||LA31_0==AXIS||LA31_0==FROM||LA31_0==MEMBER||LA31_0==SET) ) {
                alt31=2;
            }
            switch (alt31) {
                case 1 :
                    pushFollow(FOLLOW_member_property_def_list_in_member_specification1177);
                    mp=member_property_def_list();
                    state._fsp--;
                    break;
            }

            // Check if member expression has to be reparsed
            String str = asStringLiteral(e);
            // The reparse runs after the properties are read and replaces only the body. Property
            // value expressions are not reparsed even when they are single-quoted strings.
            if (str != null) {
                e = parseExpression(str, false);
            }

            // mp is null when no property list was present.
            fSpec = new FormulaSpecification(IFormulaSpecification.DefinedType.Member, m, e, mp);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * KPI names are compound identifiers, read the same way as set and member names.
     */
    public final ICompoundIdentifier kpi_name() throws RecognitionException {
        ICompoundIdentifier cid = null;

        ICompoundIdentifier c =null;

        try {
            pushFollow(FOLLOW_compound_id_in_kpi_name1201);
            c=compound_id();
            state._fsp--;

            cid = c;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cid;
    }


    /**
     * KPI name only, for DROP, with an empty body string.
     */
    public final IStringFormulaSpecification kpi_name_specification() throws RecognitionException {
        IStringFormulaSpecification fSpec = null;

        ICompoundIdentifier k =null;

        try {
            match(input,KPI,FOLLOW_KPI_in_kpi_name_specification1218); 

            pushFollow(FOLLOW_kpi_name_in_kpi_name_specification1222);
            k=kpi_name();
            state._fsp--;

            fSpec = new StringFormulaSpecification(IFormulaSpecification.DefinedType.Kpi, k, "");
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Same shape as member_specification: KPI, a CID name, the body expression and optional EQ
     * property subtrees. Here only EQ is tested for explicitly. alt32 starts at 2, so EOF or any
     * other node leaves mp null.
     */
    public final IFormulaSpecification kpi_specification() throws RecognitionException {
        IFormulaSpecification fSpec = null;

        ICompoundIdentifier m =null;
        IExpression e =null;
        Map<IIdentifier, IExpression> mp =null;

        try {
            match(input,KPI,FOLLOW_KPI_in_kpi_specification1242); 

            pushFollow(FOLLOW_kpi_name_in_kpi_specification1246);
            m=kpi_name();
            state._fsp--;

            pushFollow(FOLLOW_expression_in_kpi_specification1250);
            e=expression();
            state._fsp--;

            int alt32=2;
            int LA32_0 = input.LA(1);

            if ( (LA32_0==EQ) ) {
                alt32=1;
            }
            else if ( (LA32_0==EOF) ) {
                alt32=2;
            }
            switch (alt32) {
                case 1 :
                    pushFollow(FOLLOW_member_property_def_list_in_kpi_specification1264);
                    mp=member_property_def_list();
                    state._fsp--;
                    break;
            }

            // Check if kpi expression has to be reparsed
            String str = asStringLiteral(e);
            // As for members, a single-quoted or unquoted string body is reparsed as MDX after the
            // property list has been read.
            if (str != null) {
                e = parseExpression(str, false);
            }

            fSpec = new FormulaSpecification(IFormulaSpecification.DefinedType.Kpi, m, e, mp);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fSpec;
    }


    /**
     * Each EQ subtree holds a property identifier and its value expression. The pairs go into a
     * HashMap created on the first pair, so iteration order is not source order. A key equal to an
     * earlier one, as IIdentifier defines equality, replaces the earlier value.
     */
    public final Map<IIdentifier, IExpression> member_property_def_list() throws RecognitionException {
        Map<IIdentifier, IExpression> defList = null;

        IIdentifier i =null;
        IExpression e =null;

        try {
            int cnt33=0;
            loop33:
            do {
                int alt33=2;
                int LA33_0 = input.LA(1);

                if ( (LA33_0==EQ) ) {
                    alt33=1;
                }

                switch (alt33) {
            	case 1 :
            	    match(input,EQ,FOLLOW_EQ_in_member_property_def_list1291); 

            	    // The identifier and the expression are the two children of EQ; UP must follow
            	    // the expression.
            	    match(input, Token.DOWN, null); 
            	    pushFollow(FOLLOW_identifier_in_member_property_def_list1295);
            	    i=identifier();
            	    state._fsp--;

            	    pushFollow(FOLLOW_expression_in_member_property_def_list1299);
            	    e=expression();
            	    state._fsp--;

            	    if (defList == null) {
            	        defList = new HashMap<IIdentifier, IExpression>();
            	    }

            	    defList.put(i, e);

            	    i = null;
            	    e = null;

            	    match(input, Token.UP, null); 
            	    break;

            	default :
            	    // The caller only enters when EQ is next, so the early-exit error can only
            	    // come from an inconsistent call.
            	    if ( cnt33 >= 1 ) break loop33;
                        EarlyExitException eee =
                            new EarlyExitException(33, input);
                        throw eee;
                }
                cnt33++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return defList;
    }


    public final void member_property_definition() throws RecognitionException {
    }


    public final ICompoundIdentifier member_name() throws RecognitionException {
        ICompoundIdentifier cid = null;

        ICompoundIdentifier c =null;

        try {
            pushFollow(FOLLOW_compound_id_in_member_name1339);
            c=compound_id();
            state._fsp--;

            cid = c;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cid;
    }


    /**
     * Each AXIS subtree holds, in order, the axis name, the set expression, optional dimension
     * properties and an optional NON_EMPTY marker. Each subtree becomes one AxisSpecification, in
     * source order.
     */
    public final List<IAxisSpecification> axis_specification_list() throws RecognitionException {
        List<IAxisSpecification> axisSpecificationList = null;

        CommonTree ne=null;
        IAxisName axis =null;
        IExpression e =null;
        List<ICompoundIdentifier> dp =null;

        try {
            int cnt36=0;
            loop36:
            do {
                int alt36=2;
                int LA36_0 = input.LA(1);

                if ( (LA36_0==AXIS) ) {
                    alt36=1;
                }

                switch (alt36) {
            	case 1 :
            	    match(input,AXIS,FOLLOW_AXIS_in_axis_specification_list1366); 

            	    match(input, Token.DOWN, null); 
            	    pushFollow(FOLLOW_axis_name_in_axis_specification_list1370);
            	    axis=axis_name();
            	    state._fsp--;

            	    pushFollow(FOLLOW_expression_in_axis_specification_list1374);
            	    e=expression();
            	    state._fsp--;

            	    int alt34=2;
            	    int LA34_0 = input.LA(1);

            	    // DIMENSION or PROPERTIES starts the property list, because dim_props accepts
            	    // DIMENSION as an optional prefix of PROPERTIES.
            	    if ( (LA34_0==DIMENSION||LA34_0==PROPERTIES) ) {
            	        alt34=1;
            	    }
            	    switch (alt34) {
            	        case 1 :
            	            pushFollow(FOLLOW_dim_props_in_axis_specification_list1378);
            	            dp=dim_props();
            	            state._fsp--;
            	            break;
            	    }

            	    int alt35=2;
            	    int LA35_0 = input.LA(1);

            	    // NON_EMPTY is looked for only after the properties, so a subtree with
            	    // NON_EMPTY before its property nodes does not match.
            	    if ( (LA35_0==NON_EMPTY) ) {
            	        alt35=1;
            	    }
            	    switch (alt35) {
            	        case 1 :
            	            ne=(CommonTree)match(input,NON_EMPTY,FOLLOW_NON_EMPTY_in_axis_specification_list1384); 
            	            break;
            	    }

            	    // The list is created on the first axis, so the rule returns null only if no
            	    // axis was added.
            	    if (axisSpecificationList == null) {
            	        axisSpecificationList = new ArrayList<IAxisSpecification>();
            	    }

            	    axisSpecificationList.add(new AxisSpecification(axis, e, (ne != null), dp));
            	    // Resetting ne and dp is required because each is assigned only when its part
            	    // is present. Without the reset, an axis marked NON_EMPTY would make the next,
            	    // unmarked axis non-empty too, and its properties would carry over.
            	    axis = null;
            	    e = null;
            	    ne = null;
            	    dp = null;

            	    match(input, Token.UP, null); 
            	    break;

            	default :
            	    if ( cnt36 >= 1 ) break loop36;
                        EarlyExitException eee =
                            new EarlyExitException(36, input);
                        throw eee;
                }
                cnt36++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return axisSpecificationList;
    }


    /**
     * The named axes map to the IAxisName constants. A NUMBER goes through
     * AxisName.create(Integer.parseInt(text)), so text "3" gives AxisName.create(3). A text past
     * int range throws NumberFormatException, outside the RecognitionException catch.
     */
    public final IAxisName axis_name() throws RecognitionException {
        IAxisName axisName = null;

        CommonTree n=null;

        try {
            int alt37=6;
            switch ( input.LA(1) ) {
            case CHAPTERS:
                alt37=4;
                break;
            case COLUMNS:
                alt37=1;
                break;
            case NUMBER:
                alt37=6;
                break;
            case PAGES:
                alt37=3;
                break;
            case ROWS:
                alt37=2;
                break;
            case SECTIONS:
                alt37=5;
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 37, 0, input);

                throw nvae;
            }

            switch (alt37) {
                case 1 :
                    match(input,COLUMNS,FOLLOW_COLUMNS_in_axis_name1413); 
                    axisName = IAxisName.COLUMNS;
                    break;
                case 2 :
                    match(input,ROWS,FOLLOW_ROWS_in_axis_name1420); 
                    axisName = IAxisName.ROWS;
                    break;
                case 3 :
                    match(input,PAGES,FOLLOW_PAGES_in_axis_name1427); 
                    axisName = IAxisName.PAGES;
                    break;
                case 4 :
                    match(input,CHAPTERS,FOLLOW_CHAPTERS_in_axis_name1434); 
                    axisName = IAxisName.CHAPTERS;
                    break;
                case 5 :
                    match(input,SECTIONS,FOLLOW_SECTIONS_in_axis_name1441); 
                    axisName = IAxisName.SECTIONS;
                    break;
                case 6 :
                    n=(CommonTree)match(input,NUMBER,FOLLOW_NUMBER_in_axis_name1450); 
                    axisName = AxisName.create(Integer.parseInt(n.getText()));
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return axisName;
    }


    /**
     * Optional CELL, a required PROPERTIES, then at least one property name. The list from
     * cell_property_list is returned as is.
     */
    public final List<String> cell_props() throws RecognitionException {
        List<String> cplist = null;

        List<String> l =null;

        try {
            int alt38=2;
            int LA38_0 = input.LA(1);

            if ( (LA38_0==CELL) ) {
                alt38=1;
            }
            switch (alt38) {
                case 1 :
                    match(input,CELL,FOLLOW_CELL_in_cell_props1467); 
                    break;
            }

            // Matched even when CELL was absent; PROPERTIES alone is enough.
            match(input,PROPERTIES,FOLLOW_PROPERTIES_in_cell_props1470); 

            pushFollow(FOLLOW_cell_property_list_in_cell_props1474);
            l=cell_property_list();
            state._fsp--;

            cplist = l;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cplist;
    }


    /**
     * Reads one or more identifier nodes (AXIS, DIMENSION, ID or QUOTED_ID) as cell property
     * names, in source order.
     */
    public final List<String> cell_property_list() throws RecognitionException {
        List<String> cplist = null;

        String cp =null;

        try {
            cplist = new ArrayList<String>();
            int cnt39=0;
            loop39:
            do {
                int alt39=2;
                int LA39_0 = input.LA(1);

                if ( (LA39_0==AXIS||LA39_0==DIMENSION||LA39_0==ID||LA39_0==QUOTED_ID) ) {
                    alt39=1;
                }

                switch (alt39) {
            	case 1 :
            	    pushFollow(FOLLOW_cell_property_in_cell_property_list1498);
            	    cp=cell_property();
            	    state._fsp--;

                    cplist.add(cp);
            	    break;

            	default :
            	    if ( cnt39 >= 1 ) break loop39;
                        EarlyExitException eee =
                            new EarlyExitException(39, input);
                        throw eee;
                }
                cnt39++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cplist;
    }


    /**
     * Keeps only the identifier's value as a String. Its quoting kind is not kept.
     */
    public final String cell_property() throws RecognitionException {
        String cell_property = null;

        IIdentifier i =null;

        try {
            pushFollow(FOLLOW_identifier_in_cell_property1520);
            i=identifier();
            state._fsp--;

            cell_property = i.getValue();
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cell_property;
    }


    /**
     * TRUE and FALSE nodes become Boolean literals; any other node is an error.
     */
    public final ILiteral<Boolean> boolean_literal() throws RecognitionException {
        ILiteral<Boolean> b = null;

        try {
            int alt40=2;
            int LA40_0 = input.LA(1);

            if ( (LA40_0==TRUE) ) {
                alt40=1;
            }
            else if ( (LA40_0==FALSE) ) {
                alt40=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 40, 0, input);

                throw nvae;
            }
            switch (alt40) {
                case 1 :
                    match(input,TRUE,FOLLOW_TRUE_in_boolean_literal1539); 
                    b = Literal.createBoolean(Boolean.TRUE);
                    break;
                case 2 :
                    match(input,FALSE,FOLLOW_FALSE_in_boolean_literal1546); 
                    b = Literal.createBoolean(Boolean.FALSE);
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return b;
    }


    /**
     * Optional DIMENSION, a required PROPERTIES, then one or more CID property names, returned as
     * the list built by property_list.
     */
    public final List<ICompoundIdentifier> dim_props() throws RecognitionException {
        List<ICompoundIdentifier> dimProps = null;

        List<ICompoundIdentifier> p =null;

        try {
            int alt41=2;
            int LA41_0 = input.LA(1);

            if ( (LA41_0==DIMENSION) ) {
                alt41=1;
            }
            switch (alt41) {
                case 1 :
                    match(input,DIMENSION,FOLLOW_DIMENSION_in_dim_props1564); 
                    break;
            }

            match(input,PROPERTIES,FOLLOW_PROPERTIES_in_dim_props1567); 

            pushFollow(FOLLOW_property_list_in_dim_props1571);
            p=property_list();
            state._fsp--;

            dimProps = p;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return dimProps;
    }


    /**
     * At least one CID subtree; the first non-CID node (NON_EMPTY or the axis's closing UP) ends
     * the list.
     */
    public final List<ICompoundIdentifier> property_list() throws RecognitionException {
        List<ICompoundIdentifier> plist = null;

        ICompoundIdentifier p =null;

        try {
            plist = new ArrayList<ICompoundIdentifier>();
            int cnt42=0;
            loop42:
            do {
                int alt42=2;
                int LA42_0 = input.LA(1);

                if ( (LA42_0==CID) ) {
                    alt42=1;
                }

                switch (alt42) {
            	case 1 :
            	    pushFollow(FOLLOW_property_in_property_list1596);
            	    p=property();
            	    state._fsp--;

                    plist.add(p);
            	    break;

            	default :
            	    if ( cnt42 >= 1 ) break loop42;
                        EarlyExitException eee =
                            new EarlyExitException(42, input);
                        throw eee;
                }
                cnt42++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return plist;
    }


    /**
     * A dimension property name is a compound identifier, read with compound_id.
     */
    public final ICompoundIdentifier property() throws RecognitionException {
        ICompoundIdentifier property = null;

        ICompoundIdentifier c =null;

        try {
            pushFollow(FOLLOW_compound_id_in_property1618);
            c=compound_id();
            state._fsp--;

            property = c;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return property;
    }


    /**
     * The cube is a single identifier, plain or quoted, not a compound name.
     */
    public final IIdentifier cube_specification() throws RecognitionException {
        IIdentifier cubeSpec = null;

        IIdentifier c =null;

        try {
            pushFollow(FOLLOW_identifier_in_cube_specification1640);
            c=identifier();
            state._fsp--;

            cubeSpec = c;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return cubeSpec;
    }


    /**
     * Walks a CID subtree: one or more plain or quoted identifiers, then at most one
     * AMP_QUOTED_ID, which can only come last. For children ID, QUOTED_ID, AMP_QUOTED_ID the
     * result has three parts, the last with KEY quoting.
     */
    public final ICompoundIdentifier compound_id() throws RecognitionException {
        ICompoundIdentifier compoundId = null;

        IIdentifier i =null;

        try {
            List<IIdentifier> li = new ArrayList<IIdentifier>();

            match(input,CID,FOLLOW_CID_in_compound_id1665); 

            match(input, Token.DOWN, null); 
            int cnt43=0;
            loop43:
            do {
                int alt43=2;
                int LA43_0 = input.LA(1);

                // Identifier parts are the four identifier node types. An AMP_QUOTED_ID ends this
                // loop and is handled separately below.
                if ( (LA43_0==AXIS||LA43_0==DIMENSION||LA43_0==ID||LA43_0==QUOTED_ID) ) {
                    alt43=1;
                }

                switch (alt43) {
            	case 1 :
            	    pushFollow(FOLLOW_identifier_in_compound_id1670);
            	    i=identifier();
            	    state._fsp--;

            	    li.add(i);
            	    break;

            	default :
            	    if ( cnt43 >= 1 ) break loop43;
                        EarlyExitException eee =
                            new EarlyExitException(43, input);
                        throw eee;
                }
                cnt43++;
            } while (true);

            int alt44=2;
            int LA44_0 = input.LA(1);

            // A key part anywhere but last leaves later identifier nodes unmatched, and the UP
            // match fails.
            if ( (LA44_0==AMP_QUOTED_ID) ) {
                alt44=1;
            }
            switch (alt44) {
                case 1 :
                    pushFollow(FOLLOW_amp_quoted_identifier_in_compound_id1679);
                    i=amp_quoted_identifier();
                    state._fsp--;

                    li.add(i);
                    break;
            }

            match(input, Token.UP, null); 

            // Parts are passed in source order, the key part, when present, last.
            compoundId = new CompoundIdentifier(li);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return compoundId;
    }


    /**
     * Wraps a compound identifier as a ReturnElement, used both for a plain RETURN column and as
     * the optional argument of a return function.
     */
    public final IReturnElement drillthrough_compound_id() throws RecognitionException {
        IReturnElement dtCompoundId = null;

        ICompoundIdentifier c =null;

        try {
            pushFollow(FOLLOW_compound_id_in_drillthrough_compound_id1708);
            c=compound_id();
            state._fsp--;

            dtCompoundId = new ReturnElement(c);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return dtCompoundId;
    }


    /**
     * Entry rule for the tree parseUniqueName builds; it returns the single compound identifier it
     * holds.
     */
    public final ICompoundIdentifier isolated_compound_id() throws RecognitionException {
        ICompoundIdentifier compoundId = null;

        ICompoundIdentifier c =null;

        try {
            pushFollow(FOLLOW_compound_id_in_isolated_compound_id1727);
            c=compound_id();
            state._fsp--;

            compoundId = c;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return compoundId;
    }


    /**
     * AXIS, DIMENSION and ID nodes give unquoted identifiers, so those keyword node types can act
     * as name parts. QUOTED_ID gives a quoted identifier.
     */
    public final IIdentifier identifier() throws RecognitionException {
        IIdentifier identifier = null;

        IIdentifier uq =null;
        IIdentifier q =null;

        try {
            int alt45=2;
            int LA45_0 = input.LA(1);

            if ( (LA45_0==AXIS||LA45_0==DIMENSION||LA45_0==ID) ) {
                alt45=1;
            }
            else if ( (LA45_0==QUOTED_ID) ) {
                alt45=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 45, 0, input);

                throw nvae;
            }
            switch (alt45) {
                case 1 :
                    pushFollow(FOLLOW_unquoted_identifier_in_identifier1746);
                    uq=unquoted_identifier();
                    state._fsp--;
                    identifier = uq;
                    break;
                case 2 :
                    pushFollow(FOLLOW_quoted_identifier_in_identifier1755);
                    q=quoted_identifier();
                    state._fsp--;
                    identifier = q;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return identifier;
    }


    /**
     * value_expression followed by an optional CID sibling. When the CID is present it names the
     * result, and the pair becomes an AliasedSet. For example, a braces call followed by CID X
     * gives AliasedSet(call, X).
     */
    public final IExpression expression() throws RecognitionException {
        IExpression exp = null;

        IExpression e1 =null;
        ICompoundIdentifier e2 =null;

        try {
            pushFollow(FOLLOW_value_expression_in_expression1775);
            e1=value_expression();
            state._fsp--;

            int alt46=2;
            int LA46_0 = input.LA(1);

            // Only a CID node directly after the expression is taken as an alias; any other node
            // is left for the caller.
            if ( (LA46_0==CID) ) {
                alt46=1;
            }
            switch (alt46) {
                case 1 :
                    pushFollow(FOLLOW_set_name_in_expression1780);
                    e2=set_name();
                    state._fsp--;
                    break;
            }

            if (e2 == null) {
            	exp = e1;
            } else {
            	// Set alias
            	exp = new AliasedSet(e1, e2);
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * Nodes that start a literal, name, function, parenthesised or braced list, dot access or
     * UNARY_FUN go to unary. The sixteen binary operator node types go to the infix branch.
     */
    public final IExpression value_expression() throws RecognitionException {
        IExpression exp = null;

        IExpression u =null;
        IExpression e1 =null;
        IExpression e2 =null;

        try {
            int alt48=2;
            int LA48_0 = input.LA(1);

            // TRUE..UNARY_FUN is in this set, so UNARY_FUN nodes go to unary, which handles prefix
            // operators. MINUS is in the other set: a bare MINUS node is always binary.
            if ( ((LA48_0 >= AXIS && LA48_0 <= CASE)||LA48_0==DIMENSION||(LA48_0 >= DOT && LA48_0 <= DOUBLE)||LA48_0==FALSE||LA48_0==FUNCTION||LA48_0==ID||(LA48_0 >= NULL && LA48_0 <= NUMBER)||LA48_0==PARENS_FUN||LA48_0==QUOTED_ID||LA48_0==SIMPLEQUOTEDSTRING||LA48_0==STRING||(LA48_0 >= TRUE && LA48_0 <= UNARY_FUN)) ) {
                alt48=1;
            }
            else if ( (LA48_0==AND||LA48_0==ASTERISK||LA48_0==COLON||LA48_0==EQ||LA48_0==GE||LA48_0==GT||LA48_0==IS||LA48_0==LE||LA48_0==LT||(LA48_0 >= MINUS && LA48_0 <= NE)||LA48_0==OR||(LA48_0 >= PLUS && LA48_0 <= POW)||LA48_0==SOLIDUS||LA48_0==XOR) ) {
                alt48=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 48, 0, input);

                throw nvae;
            }
            switch (alt48) {
                case 1 :
                    pushFollow(FOLLOW_unary_in_value_expression1802);
                    u=unary();
                    state._fsp--;
                    exp = u;
                    break;
                case 2 :
                    {
                    // Each operator node is matched and its symbol or keyword kept as the call
                    // name: LT gives "<", NE gives "<>", POW gives "^" and COLON gives ":".
                    String fname = null;
                    int alt47=16;
                    switch ( input.LA(1) ) {
                    case AND:
                        alt47=4;
                        break;
                    case ASTERISK:
                        alt47=15;
                        break;
                    case COLON:
                        alt47=1;
                        break;
                    case EQ:
                        alt47=11;
                        break;
                    case GE:
                        alt47=9;
                        break;
                    case GT:
                        alt47=8;
                        break;
                    case IS:
                        alt47=6;
                        break;
                    case LE:
                        alt47=7;
                        break;
                    case LT:
                        alt47=5;
                        break;
                    case MINUS:
                        alt47=14;
                        break;
                    case NE:
                        alt47=10;
                        break;
                    case OR:
                        alt47=3;
                        break;
                    case PLUS:
                        alt47=13;
                        break;
                    case POW:
                        alt47=12;
                        break;
                    case SOLIDUS:
                        alt47=16;
                        break;
                    case XOR:
                        alt47=2;
                        break;
                    default:
                        NoViableAltException nvae =
                            new NoViableAltException("", 47, 0, input);

                        throw nvae;
                    }

                    switch (alt47) {
                        case 1 :
                            match(input,COLON,FOLLOW_COLON_in_value_expression1820); 
                            fname = ":";
                            break;
                        case 2 :
                            match(input,XOR,FOLLOW_XOR_in_value_expression1828); 
                            fname = "XOR";
                            break;
                        case 3 :
                            match(input,OR,FOLLOW_OR_in_value_expression1836); 
                            fname = "OR";
                            break;
                        case 4 :
                            match(input,AND,FOLLOW_AND_in_value_expression1845); 
                            fname = "AND";
                            break;
                        case 5 :
                            match(input,LT,FOLLOW_LT_in_value_expression1854); 
                            fname = "<";
                            break;
                        case 6 :
                            match(input,IS,FOLLOW_IS_in_value_expression1862); 
                            fname = "IS";
                            break;
                        case 7 :
                            match(input,LE,FOLLOW_LE_in_value_expression1870); 
                            fname = "<=";
                            break;
                        case 8 :
                            match(input,GT,FOLLOW_GT_in_value_expression1878); 
                            fname = ">";
                            break;
                        case 9 :
                            match(input,GE,FOLLOW_GE_in_value_expression1886); 
                            fname = ">=";
                            break;
                        case 10 :
                            match(input,NE,FOLLOW_NE_in_value_expression1894); 
                            fname = "<>";
                            break;
                        case 11 :
                            match(input,EQ,FOLLOW_EQ_in_value_expression1902); 
                            fname = "=";
                            break;
                        case 12 :
                            match(input,POW,FOLLOW_POW_in_value_expression1910); 
                            fname = "^";
                            break;
                        case 13 :
                            match(input,PLUS,FOLLOW_PLUS_in_value_expression1918); 
                            fname = "+";
                            break;
                        case 14 :
                            match(input,MINUS,FOLLOW_MINUS_in_value_expression1926); 
                            fname = "-";
                            break;
                        case 15 :
                            match(input,ASTERISK,FOLLOW_ASTERISK_in_value_expression1934); 
                            fname = "*";
                            break;
                        case 16 :
                            match(input,SOLIDUS,FOLLOW_SOLIDUS_in_value_expression1942); 
                            fname = "/";
                            break;
                    }

                    // An operator node has exactly two children, left then right, each a full
                    // expression and so possibly nested or aliased. For PLUS with children 1 and 2
                    // this builds UnresolvedFunctionCall("+", [1, 2], Infix).
                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_value_expression1950);
                    e1=expression();
                    state._fsp--;

                    pushFollow(FOLLOW_expression_in_value_expression1954);
                    e2=expression();
                    state._fsp--;

                    match(input, Token.UP, null); 

                    exp = new UnresolvedFunctionCall(fname, Arrays.asList(e1, e2), Syntax.Infix);
                    }
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * UNARY_FUN wraps a prefix operator (NOT, EXISTING or MINUS) and its operand; every other
     * start node goes to post_fixed_term. MINUS appears both here, as a child of UNARY_FUN, and as
     * a binary operator node in value_expression. The enclosing UNARY_FUN decides which meaning
     * applies.
     */
    public final IExpression unary() throws RecognitionException {
        IExpression exp = null;

        IExpression p =null;
        IExpression e =null;

        try {
            int alt50=2;
            int LA50_0 = input.LA(1);

            // The same start set as value_expression's unary branch minus UNARY_FUN, which has its
            // own branch below.
            if ( ((LA50_0 >= AXIS && LA50_0 <= CASE)||LA50_0==DIMENSION||(LA50_0 >= DOT && LA50_0 <= DOUBLE)||LA50_0==FALSE||LA50_0==FUNCTION||LA50_0==ID||(LA50_0 >= NULL && LA50_0 <= NUMBER)||LA50_0==PARENS_FUN||LA50_0==QUOTED_ID||LA50_0==SIMPLEQUOTEDSTRING||LA50_0==STRING||LA50_0==TRUE) ) {
                alt50=1;
            }
            else if ( (LA50_0==UNARY_FUN) ) {
                alt50=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 50, 0, input);

                throw nvae;
            }
            switch (alt50) {
                case 1 :
                    pushFollow(FOLLOW_post_fixed_term_in_unary1977);
                    p=post_fixed_term();
                    state._fsp--;
                    exp = p;
                    break;
                case 2 :
                    {
                    String fname = null;

                    match(input,UNARY_FUN,FOLLOW_UNARY_FUN_in_unary1988); 

                    // The operator is the first child of UNARY_FUN and the operand the second; UP
                    // must follow the operand.
                    match(input, Token.DOWN, null); 
                    int alt49=3;
                    switch ( input.LA(1) ) {
                    case EXISTING:
                        alt49=2;
                        break;
                    case MINUS:
                        alt49=3;
                        break;
                    case NOT:
                        alt49=1;
                        break;
                    default:
                        NoViableAltException nvae =
                            new NoViableAltException("", 49, 0, input);

                        throw nvae;
                    }

                    switch (alt49) {
                        case 1 :
                            match(input,NOT,FOLLOW_NOT_in_unary1994); 
                            fname = "NOT";
                            break;
                        case 2 :
                            match(input,EXISTING,FOLLOW_EXISTING_in_unary2002); 
                            fname = "EXISTING";
                            break;
                        case 3 :
                            match(input,MINUS,FOLLOW_MINUS_in_unary2010); 
                            fname = "-";
                            break;
                    }

                    pushFollow(FOLLOW_expression_in_unary2017);
                    e=expression();
                    state._fsp--;

                    match(input, Token.UP, null); 

                    // -x becomes UnresolvedFunctionCall("-", [x], Prefix).
                    // Collections.singletonList gives an immutable one-element argument list.
                    exp = new UnresolvedFunctionCall(fname, Collections.singletonList(e), Syntax.Prefix);
                    }
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * Three start groups: literals and CASE go to term, names, functions and bracketed lists go to
     * post_fixable_term, and DOT nodes are member access on the value of an expression.
     */
    public final IExpression post_fixed_term() throws RecognitionException {
        IExpression exp = null;

        IExpression t =null;
        IExpression e =null;
        IIdentifier i =null;
        IIdentifier qi =null;
        IIdentifier aqi =null;
        IUnresolvedFunctionCall f =null;

        try {
            int alt52=3;
            switch ( input.LA(1) ) {
            case AXIS:
            case BRACES_FUN:
            case DIMENSION:
            case FUNCTION:
            case ID:
            case PARENS_FUN:
            case QUOTED_ID:
                alt52=2;
                break;
            case CASE:
            case DOUBLE:
            case FALSE:
            case NULL:
            case NUMBER:
            case SIMPLEQUOTEDSTRING:
            case STRING:
            case TRUE:
                alt52=1;
                break;
            case DOT:
                alt52=3;
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 52, 0, input);

                throw nvae;
            }

            switch (alt52) {
                case 1 :
                    pushFollow(FOLLOW_term_in_post_fixed_term2040);
                    t=term();
                    state._fsp--;
                    exp = t;
                    break;
                case 2 :
                    pushFollow(FOLLOW_post_fixable_term_in_post_fixed_term2050);
                    t=post_fixable_term();
                    state._fsp--;
                    exp = t;
                    break;
                case 3 :
                    // A DOT subtree holds the left expression and one right-hand part. When the
                    // left child is itself a DOT subtree, the recursive expression call resolves
                    // it first, so name parts accumulate from left to right.
                    match(input,DOT,FOLLOW_DOT_in_post_fixed_term2059); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_expression_in_post_fixed_term2063);
                    e=expression();
                    state._fsp--;

                    exp = e;

                    int alt51=4;
                    // The right part decides what the access means: an unquoted name, a quoted
                    // name, a key part or a FUNCTION call.
                    switch ( input.LA(1) ) {
                    case AMP_QUOTED_ID:
                        alt51=3;
                        break;
                    case AXIS:
                    case DIMENSION:
                    case ID:
                        alt51=1;
                        break;
                    case FUNCTION:
                        alt51=4;
                        break;
                    case QUOTED_ID:
                        alt51=2;
                        break;
                    default:
                        NoViableAltException nvae =
                            new NoViableAltException("", 51, 0, input);

                        throw nvae;
                    }

                    switch (alt51) {
                        case 1 :
                            {
                            pushFollow(FOLLOW_unquoted_identifier_in_post_fixed_term2074);
                            i=unquoted_identifier();
                            state._fsp--;

                            // An unquoted right part naming a function known to FunctionUtil is a
                            // property-style call on the left value, so left.Name becomes
                            // Name(left) with Property syntax. Only when no function matches does
                            // the part become a further name segment. Quoted and key parts never
                            // take this test.
                            IFunction function = FunctionUtil.findFunction(i.getValue(), false);
                            if (null != function) {
                                exp = new UnresolvedFunctionCall(i.getValue(), Collections.singletonList(exp), Syntax.Property);
                            } else if (exp instanceof CompoundIdentifier) {
                                ((CompoundIdentifier) exp).append(i);
                            } else if (exp instanceof IIdentifier) {
                                // A single identifier on the left becomes a two-part
                                // CompoundIdentifier. An existing CompoundIdentifier is extended
                                // in place through append, so the object built by the inner
                                // expression call is changed rather than copied.
                                exp = new CompoundIdentifier((IIdentifier) exp, i);
                            } else {
                                // Any other left value, such as a literal or a function call,
                                // cannot take a name segment. The message shows both sides in MDX
                                // form through toMdx.
                                throw new MdxRuntimeException("Parser failure: '" + exp.toMdx() + "' cannot be followed by ." + i.toMdx());
                            }
                            }
                            break;
                        case 2 :
                            pushFollow(FOLLOW_quoted_identifier_in_post_fixed_term2088);
                            qi=quoted_identifier();
                            state._fsp--;

                            // Same name-building as the unquoted case but with no function lookup,
                            // so a quoted part is always a name segment.
                            if (exp instanceof CompoundIdentifier) {
                                ((CompoundIdentifier) exp).append(qi);
                            } else if (exp instanceof IIdentifier) {
                                exp = new CompoundIdentifier((IIdentifier) exp, qi);
                            } else {
                                throw new MdxRuntimeException("Parser failure: '" + exp.toMdx() + "' cannot be followed by ." + qi.toMdx());
                            }
                            break;
                        case 3 :
                            pushFollow(FOLLOW_amp_quoted_identifier_in_post_fixed_term2102);
                            aqi=amp_quoted_identifier();
                            state._fsp--;

                            // A key part follows the same rule and becomes the newest segment of
                            // the compound name.
                            if (exp instanceof CompoundIdentifier) {
                                ((CompoundIdentifier) exp).append(aqi);
                            } else if (exp instanceof IIdentifier) {
                                exp = new CompoundIdentifier((IIdentifier) exp, aqi);
                            } else {
                                throw new MdxRuntimeException("Parser failure: '" + exp.toMdx() + "' cannot be followed by ." + aqi.toMdx());
                            }
                            break;
                        case 4 :
                            {
                            pushFollow(FOLLOW_function_in_post_fixed_term2116);
                            f=function();
                            state._fsp--;

                            // Replace method with MDX formula function call
                            List<IExpression> args = f.getArguments();
                            // The left value becomes argument 0 and the call's own arguments
                            // follow, so x.F(1, 2) is rebuilt as F(x, 1, 2) with Method syntax.
                            // The insertion goes into the list returned by f.getArguments.
                            args.add(0, exp);
                            exp = new UnresolvedFunctionCall(f.getName(), args, Syntax.Method);
                            }
                            break;
                    }

                    // UP closes the DOT subtree after its single right-hand part.
                    match(input, Token.UP, null); 
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * All four FUNCTION shapes start with FUNCTION and DOWN, so the choice needs the third node. A
     * name node means a named call; PROPERTIES, DIMENSIONS_COUNT and LEVELS_COUNT mean the three
     * fixed forms.
     */
    public final IUnresolvedFunctionCall function() throws RecognitionException {
        IUnresolvedFunctionCall fcall = null;

        IIdentifier i =null;
        List<IExpression> e =null;

        try {
            int alt55=4;
            int LA55_0 = input.LA(1);

            if ( (LA55_0!=FUNCTION) ) {
                NoViableAltException nvae =
                    new NoViableAltException("", 55, 0, input);

                throw nvae;
            }
            int LA55_1 = input.LA(2);

            // A FUNCTION node without children matches no shape. One consume puts the error on the
            // node after FUNCTION before the rewind.
            if ( (LA55_1!=Token.DOWN) ) {
                int nvaeMark = input.mark();
                try {
                    input.consume();
                    NoViableAltException nvae =
                        new NoViableAltException("", 55, 1, input);

                    throw nvae;
                } finally {
                    input.rewind(nvaeMark);
                }
            }
            switch ( input.LA(3) ) {
            case AXIS:
            case DIMENSION:
            case ID:
                alt55=1;
                break;
            case DIMENSIONS_COUNT:
                alt55=3;
                break;
            case LEVELS_COUNT:
                alt55=4;
                break;
            case PROPERTIES:
                alt55=2;
                break;
            default:
                {
                // An unexpected third node: two consumes position the error on it, then the stream
                // is rewound.
                int nvaeMark = input.mark();
                try {
                    for (int nvaeConsume = 0; nvaeConsume < 2; nvaeConsume++) {
                        input.consume();
                    }
                    NoViableAltException nvae =
                        new NoViableAltException("", 55, 2, input);

                    throw nvae;
                } finally {
                    input.rewind(nvaeMark);
                }
                }
            }

            switch (alt55) {
                case 1 :
                    {
                    match(input,FUNCTION,FOLLOW_FUNCTION_in_function2148); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_unquoted_identifier_in_function2152);
                    i=unquoted_identifier();
                    state._fsp--;

                    int alt53=2;
                    int LA53_0 = input.LA(1);

                    // COMMA is in this start set, so a call whose first argument is empty still
                    // reaches exp_list, which then begins the list with an empty argument.
                    if ( (LA53_0==AND||(LA53_0 >= ASTERISK && LA53_0 <= CASE)||LA53_0==COLON||LA53_0==COMMA||LA53_0==DIMENSION||(LA53_0 >= DOT && LA53_0 <= DOUBLE)||LA53_0==EQ||LA53_0==FALSE||(LA53_0 >= FUNCTION && LA53_0 <= GE)||LA53_0==GT||LA53_0==ID||LA53_0==IS||LA53_0==LE||LA53_0==LT||(LA53_0 >= MINUS && LA53_0 <= NE)||(LA53_0 >= NULL && LA53_0 <= NUMBER)||LA53_0==OR||(LA53_0 >= PARENS_FUN && LA53_0 <= POW)||LA53_0==QUOTED_ID||(LA53_0 >= SIMPLEQUOTEDSTRING && LA53_0 <= SOLIDUS)||LA53_0==STRING||(LA53_0 >= TRUE && LA53_0 <= UNARY_FUN)||LA53_0==XOR) ) {
                        alt53=1;
                    }
                    switch (alt53) {
                        case 1 :
                            pushFollow(FOLLOW_exp_list_in_function2157);
                            e=exp_list();
                            state._fsp--;
                            break;
                    }

                    match(input, Token.UP, null); 

                    // A call without argument nodes gets a new empty ArrayList instead of null, so
                    // every named call carries a list.
                    fcall = new UnresolvedFunctionCall(
                                        i.getValue(),
                                        e == null ? new ArrayList<IExpression>() : e,
                                            Syntax.Function);
                    }
                    break;
                case 2 :
                    {
                    match(input,FUNCTION,FOLLOW_FUNCTION_in_function2170); 

                    match(input, Token.DOWN, null); 
                    match(input,PROPERTIES,FOLLOW_PROPERTIES_in_function2172); 

                    int alt54=2;
                    int LA54_0 = input.LA(1);

                    if ( (LA54_0==AND||(LA54_0 >= ASTERISK && LA54_0 <= CASE)||LA54_0==COLON||LA54_0==COMMA||LA54_0==DIMENSION||(LA54_0 >= DOT && LA54_0 <= DOUBLE)||LA54_0==EQ||LA54_0==FALSE||(LA54_0 >= FUNCTION && LA54_0 <= GE)||LA54_0==GT||LA54_0==ID||LA54_0==IS||LA54_0==LE||LA54_0==LT||(LA54_0 >= MINUS && LA54_0 <= NE)||(LA54_0 >= NULL && LA54_0 <= NUMBER)||LA54_0==OR||(LA54_0 >= PARENS_FUN && LA54_0 <= POW)||LA54_0==QUOTED_ID||(LA54_0 >= SIMPLEQUOTEDSTRING && LA54_0 <= SOLIDUS)||LA54_0==STRING||(LA54_0 >= TRUE && LA54_0 <= UNARY_FUN)||LA54_0==XOR) ) {
                        alt54=1;
                    }
                    switch (alt54) {
                        case 1 :
                            pushFollow(FOLLOW_exp_list_in_function2177);
                            e=exp_list();
                            state._fsp--;
                            break;
                    }

                    match(input, Token.UP, null); 

                    // PROPERTIES is a keyword node, not an identifier, so its call name is fixed
                    // here as "Properties". Its optional arguments follow the same exp_list rules.
                    fcall = new UnresolvedFunctionCall(
                                        "Properties",
                                        e == null ? new ArrayList<IExpression>() : e,
                                            Syntax.Function);
                    }
                    break;
                case 3 :
                    match(input,FUNCTION,FOLLOW_FUNCTION_in_function2188); 

                    match(input, Token.DOWN, null); 
                    match(input,DIMENSIONS_COUNT,FOLLOW_DIMENSIONS_COUNT_in_function2190); 

                    match(input, Token.UP, null); 

                    // DIMENSIONS_COUNT takes no arguments, so it becomes a call named
                    // "DimensionsCountFunction" with an empty list.
                    fcall = new UnresolvedFunctionCall(
                                        "DimensionsCountFunction",
                                        new ArrayList<IExpression>(),
                                            Syntax.Function);
                    break;
                case 4 :
                    match(input,FUNCTION,FOLLOW_FUNCTION_in_function2199); 

                    match(input, Token.DOWN, null); 
                    match(input,LEVELS_COUNT,FOLLOW_LEVELS_COUNT_in_function2201); 

                    match(input, Token.UP, null); 

                    // LEVELS_COUNT likewise becomes "LevelsCountFunction" with no arguments.
                    fcall = new UnresolvedFunctionCall(
                                        "LevelsCountFunction",
                                        new ArrayList<IExpression>(),
                                            Syntax.Function);
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fcall;
    }


    /**
     * FUNCTION node holding a name and an optional CID column. The name selects a factory through
     * FunctionUtil.findReturnFunction, and the factory builds the IReturnFunction from the name
     * and the column, which is null when there is no CID child.
     */
    public final IReturnFunction drillthrough_function() throws RecognitionException {
        IReturnFunction fcall = null;

        IIdentifier i =null;
        IReturnElement e =null;

        try {
            match(input,FUNCTION,FOLLOW_FUNCTION_in_drillthrough_function2222); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_unquoted_identifier_in_drillthrough_function2226);
            i=unquoted_identifier();
            state._fsp--;

            int alt56=2;
            int LA56_0 = input.LA(1);

            // The column is optional; without it the factory receives null as the element.
            if ( (LA56_0==CID) ) {
                alt56=1;
            }
            switch (alt56) {
                case 1 :
                    pushFollow(FOLLOW_drillthrough_compound_id_in_drillthrough_function2231);
                    e=drillthrough_compound_id();
                    state._fsp--;
                    break;
            }

            match(input, Token.UP, null); 

            IFactoryValue<IReturnFunction> functionFactory = FunctionUtil.findReturnFunction(i
                    .getValue());
            // An unknown name stops the walk with an MdxRuntimeException carrying the name; no
            // catch in this class handles it.
            if (null == functionFactory) {
                fcall = null;
                throw new MdxRuntimeException(
                        "Parser failure: the return function "
                        + i.getValue()
                        + " has not been found. Have you initialized the registry with the return function plugin.");
            } else {
                IReturnFunction function = functionFactory.create(i
                        .getValue(), e);
                fcall = function;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return fcall;
    }


    /**
     * Literal nodes and CASE; each literal node type maps to one Literal factory call.
     */
    public final IExpression term() throws RecognitionException {
        IExpression exp = null;

        CommonTree s=null;
        CommonTree n=null;
        CommonTree nb=null;
        CommonTree d=null;
        ICaseExpression c =null;
        ILiteral<Boolean> b =null;

        try {
            int alt57=7;
            switch ( input.LA(1) ) {
            case CASE:
                alt57=1;
                break;
            case DOUBLE:
                alt57=6;
                break;
            case FALSE:
            case TRUE:
                alt57=7;
                break;
            case NULL:
                alt57=4;
                break;
            case NUMBER:
                alt57=5;
                break;
            case SIMPLEQUOTEDSTRING:
                alt57=2;
                break;
            case STRING:
                alt57=3;
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 57, 0, input);

                throw nvae;
            }

            switch (alt57) {
                case 1 :
                    pushFollow(FOLLOW_case_expression_in_term2256);
                    c=case_expression();
                    state._fsp--;

                    // Simple case expression and searched case expression
                    exp = c;
                    break;
                case 2 :
                    {
                    s=(CommonTree)match(input,SIMPLEQUOTEDSTRING,FOLLOW_SIMPLEQUOTEDSTRING_in_term2266); 

                    // Node text still holds its delimiters. substring(1, length - 1) removes the
                    // first and last characters, so text 'abc' gives abc, stored with SIMPLE
                    // quotes, which asStringLiteral accepts for reparsing.
                    String str = s.getText();
                    exp = Literal.createString(str.substring(1, str.length() - 1), IStringLiteral.Quotes.SIMPLE);
                    }
                    break;
                case 3 :
                    {
                    s=(CommonTree)match(input,STRING,FOLLOW_STRING_in_term2276); 

                    String str = s.getText();
                    // Same stripping for double-quoted text, stored with DOUBLE quotes, which
                    // asStringLiteral excludes, so these bodies stay strings.
                    exp = Literal.createString(str.substring(1, str.length() - 1), IStringLiteral.Quotes.DOUBLE);
                    }
                    break;
                case 4 :
                    n=(CommonTree)match(input,NULL,FOLLOW_NULL_in_term2287); 

                    exp = Literal.createNull();
                    break;
                case 5 :
                    {
                    nb=(CommonTree)match(input,NUMBER,FOLLOW_NUMBER_in_term2296); 

                    Number num;
                    String str = nb.getText();
                    try {
                        // Integer literals are tried as int first and fall back to long: 42 gives
                        // Integer 42, and 3000000000 (above 2147483647) gives a Long. A text past
                        // long range makes the fallback throw NumberFormatException, which is not
                        // caught here.
                        num = Integer.parseInt(str);
                    }
                    catch (NumberFormatException nbe) {
                        num = Long.parseLong(str);
                    }
                    exp = Literal.createNumeric(num);
                    }
                    break;
                case 6 :
                    d=(CommonTree)match(input,DOUBLE,FOLLOW_DOUBLE_in_term2306); 

                    // DOUBLE node text goes through Double.parseDouble and becomes a numeric
                    // literal holding a Double.
                    exp = Literal.createNumeric(Double.parseDouble(d.getText()));
                    break;
                case 7 :
                    pushFollow(FOLLOW_boolean_literal_in_term2315);
                    b=boolean_literal();
                    state._fsp--;

                    exp = b;
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * FUNCTION nodes, parenthesised lists, braced lists and plain identifiers: the terms that may
     * have a DOT access applied to them.
     */
    public final IExpression post_fixable_term() throws RecognitionException {
        IExpression exp = null;

        IUnresolvedFunctionCall f =null;
        List<IExpression> e =null;
        IIdentifier i =null;

        try {
            int alt59=4;
            switch ( input.LA(1) ) {
            case AXIS:
            case DIMENSION:
            case ID:
            case QUOTED_ID:
                alt59=4;
                break;
            case BRACES_FUN:
                alt59=3;
                break;
            case FUNCTION:
                alt59=1;
                break;
            case PARENS_FUN:
                alt59=2;
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 59, 0, input);

                throw nvae;
            }

            switch (alt59) {
                case 1 :
                    pushFollow(FOLLOW_function_in_post_fixable_term2334);
                    f=function();
                    state._fsp--;
                    exp = f;
                    break;
                case 2 :
                    match(input,PARENS_FUN,FOLLOW_PARENS_FUN_in_post_fixable_term2342); 

                    match(input, Token.DOWN, null); 
                    pushFollow(FOLLOW_exp_list_in_post_fixable_term2346);
                    e=exp_list();
                    state._fsp--;

                    match(input, Token.UP, null); 

                    // PARENS_FUN always has children, since exp_list is required. The call is
                    // named "()" with Parentheses syntax and one argument per list element.
                    exp = new UnresolvedFunctionCall("()", e, Syntax.Parentheses);
                    break;
                case 3 :
                    match(input,BRACES_FUN,FOLLOW_BRACES_FUN_in_post_fixable_term2355); 

                    // A BRACES_FUN node may have no children, for an empty set. The DOWN test
                    // skips the list and e stays null, and below that becomes an empty ArrayList.
                    if ( input.LA(1)==Token.DOWN ) {
                        match(input, Token.DOWN, null); 
                        int alt58=2;
                        int LA58_0 = input.LA(1);

                        if ( (LA58_0==AND||(LA58_0 >= ASTERISK && LA58_0 <= CASE)||LA58_0==COLON||LA58_0==COMMA||LA58_0==DIMENSION||(LA58_0 >= DOT && LA58_0 <= DOUBLE)||LA58_0==EQ||LA58_0==FALSE||(LA58_0 >= FUNCTION && LA58_0 <= GE)||LA58_0==GT||LA58_0==ID||LA58_0==IS||LA58_0==LE||LA58_0==LT||(LA58_0 >= MINUS && LA58_0 <= NE)||(LA58_0 >= NULL && LA58_0 <= NUMBER)||LA58_0==OR||(LA58_0 >= PARENS_FUN && LA58_0 <= POW)||LA58_0==QUOTED_ID||(LA58_0 >= SIMPLEQUOTEDSTRING && LA58_0 <= SOLIDUS)||LA58_0==STRING||(LA58_0 >= TRUE && LA58_0 <= UNARY_FUN)||LA58_0==XOR) ) {
                            alt58=1;
                        }
                        switch (alt58) {
                            case 1 :
                                pushFollow(FOLLOW_exp_list_in_post_fixable_term2359);
                                e=exp_list();
                                state._fsp--;
                                break;
                        }

                        match(input, Token.UP, null); 
                    }

                    // Braces become a call named "{}" with Braces syntax, so {a, b} carries
                    // arguments [a, b].
                    exp = new UnresolvedFunctionCall("{}", e == null ? new ArrayList<IExpression>() : e, Syntax.Braces);
                    break;
                case 4 :
                    pushFollow(FOLLOW_identifier_in_post_fixable_term2370);
                    i=identifier();
                    state._fsp--;

                    // An unquoted identifier naming a known function is a property call without parameters
                    if ((i.getQuoting() == IIdentifier.Quoting.UNQUOTED)
                            && (null != FunctionUtil.findFunction(i.getValue(), false))) {
                        // The argument list from Collections.emptyList is immutable. Quoted names
                        // are never looked up, so they always stay identifiers.
                        exp = new UnresolvedFunctionCall(i.getValue(), Collections.<IExpression>emptyList(), Syntax.Property);
                    }
                    else {
                        exp = i;
                    }
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return exp;
    }


    /**
     * Builds an argument list in which a missing argument between commas becomes
     * Literal.createEmptyArgument. It has two modes: the list either starts with an expression or
     * with a comma.
     */
    public final List<IExpression> exp_list() throws RecognitionException {
        List<IExpression> expressions = null;

        IExpression e1 =null;
        IExpression e2 =null;
        IExpression e =null;

        try {
            int alt64=2;
            int LA64_0 = input.LA(1);

            // Mode 1, first argument present. For a, , b the list becomes [a, empty, b], and a
            // trailing comma after a gives [a, empty].
            if ( (LA64_0==AND||(LA64_0 >= ASTERISK && LA64_0 <= CASE)||LA64_0==COLON||LA64_0==DIMENSION||(LA64_0 >= DOT && LA64_0 <= DOUBLE)||LA64_0==EQ||LA64_0==FALSE||(LA64_0 >= FUNCTION && LA64_0 <= GE)||LA64_0==GT||LA64_0==ID||LA64_0==IS||LA64_0==LE||LA64_0==LT||(LA64_0 >= MINUS && LA64_0 <= NE)||(LA64_0 >= NULL && LA64_0 <= NUMBER)||LA64_0==OR||(LA64_0 >= PARENS_FUN && LA64_0 <= POW)||LA64_0==QUOTED_ID||(LA64_0 >= SIMPLEQUOTEDSTRING && LA64_0 <= SOLIDUS)||LA64_0==STRING||(LA64_0 >= TRUE && LA64_0 <= UNARY_FUN)||LA64_0==XOR) ) {
                alt64=1;
            }
            else if ( (LA64_0==COMMA) ) {
                alt64=2;
            }
            else {
                NoViableAltException nvae =
                    new NoViableAltException("", 64, 0, input);

                throw nvae;
            }
            switch (alt64) {
                case 1 :
                    // The list is created only once the mode is chosen, so the rule returns null
                    // if the first lookahead fails.
                    expressions  = new ArrayList<IExpression>();
                    pushFollow(FOLLOW_expression_in_exp_list2396);
                    e1=expression();
                    state._fsp--;

                    expressions.add(e1);
                    loop61:
                    do {
                        int alt61=2;
                        int LA61_0 = input.LA(1);

                        if ( (LA61_0==COMMA) ) {
                            alt61=1;
                        }

                        switch (alt61) {
                    	case 1 :
                    	    match(input,COMMA,FOLLOW_COMMA_in_exp_list2401); 

                    	    int alt60=2;
                    	    int LA60_0 = input.LA(1);

                    	    if ( (LA60_0==AND||(LA60_0 >= ASTERISK && LA60_0 <= CASE)||LA60_0==COLON||LA60_0==DIMENSION||(LA60_0 >= DOT && LA60_0 <= DOUBLE)||LA60_0==EQ||LA60_0==FALSE||(LA60_0 >= FUNCTION && LA60_0 <= GE)||LA60_0==GT||LA60_0==ID||LA60_0==IS||LA60_0==LE||LA60_0==LT||(LA60_0 >= MINUS && LA60_0 <= NE)||(LA60_0 >= NULL && LA60_0 <= NUMBER)||LA60_0==OR||(LA60_0 >= PARENS_FUN && LA60_0 <= POW)||LA60_0==QUOTED_ID||(LA60_0 >= SIMPLEQUOTEDSTRING && LA60_0 <= SOLIDUS)||LA60_0==STRING||(LA60_0 >= TRUE && LA60_0 <= UNARY_FUN)||LA60_0==XOR) ) {
                    	        alt60=1;
                    	    }
                    	    switch (alt60) {
                    	        case 1 :
                    	            pushFollow(FOLLOW_expression_in_exp_list2405);
                    	            e2=expression();
                    	            state._fsp--;
                    	            break;
                    	    }

                    	    // A comma not followed by an expression leaves e2 as it was; on the
                    	    // first comma that is null, replaced here by an empty argument.
                    	    if (e2 == null) {
                    	        e2 = Literal.createEmptyArgument();
                    	    }
                    	    expressions.add(e2);
                    	    // Resetting e2 to an empty argument is required: without it, a later
                    	    // comma with no expression would add the previous argument again
                    	    // instead of an empty one.
                    	    e2 = Literal.createEmptyArgument();
                    	    break;

                    	default :
                    	    break loop61;
                        }
                    } while (true);
                    break;
                case 2 :
                    // Mode 2, leading comma. The list starts with an empty argument, then each
                    // comma adds the next expression or an empty one. For example, , b gives
                    // [empty, b] and , , gives [empty, empty, empty].
                    expressions = new ArrayList<IExpression>();
                    expressions.add(Literal.createEmptyArgument());

                    int cnt63=0;
                    loop63:
                    do {
                        int alt63=2;
                        int LA63_0 = input.LA(1);

                        if ( (LA63_0==COMMA) ) {
                            alt63=1;
                        }

                        switch (alt63) {
                    	case 1 :
                    	    match(input,COMMA,FOLLOW_COMMA_in_exp_list2418); 

                    	    int alt62=2;
                    	    int LA62_0 = input.LA(1);

                    	    if ( (LA62_0==AND||(LA62_0 >= ASTERISK && LA62_0 <= CASE)||LA62_0==COLON||LA62_0==DIMENSION||(LA62_0 >= DOT && LA62_0 <= DOUBLE)||LA62_0==EQ||LA62_0==FALSE||(LA62_0 >= FUNCTION && LA62_0 <= GE)||LA62_0==GT||LA62_0==ID||LA62_0==IS||LA62_0==LE||LA62_0==LT||(LA62_0 >= MINUS && LA62_0 <= NE)||(LA62_0 >= NULL && LA62_0 <= NUMBER)||LA62_0==OR||(LA62_0 >= PARENS_FUN && LA62_0 <= POW)||LA62_0==QUOTED_ID||(LA62_0 >= SIMPLEQUOTEDSTRING && LA62_0 <= SOLIDUS)||LA62_0==STRING||(LA62_0 >= TRUE && LA62_0 <= UNARY_FUN)||LA62_0==XOR) ) {
                    	        alt62=1;
                    	    }
                    	    switch (alt62) {
                    	        case 1 :
                    	            pushFollow(FOLLOW_expression_in_exp_list2422);
                    	            e=expression();
                    	            state._fsp--;
                    	            break;
                    	    }

                    	    // As in mode 1, e keeps its last value when no expression follows, so
                    	    // it is reset after each add.
                    	    if (e == null) {
                    	        e = Literal.createEmptyArgument();
                    	    }
                    	    expressions.add(e);
                    	    e = Literal.createEmptyArgument();
                    	    break;

                    	default :
                    	    // The caller chose this mode because COMMA was next, so at least one
                    	    // comma is always read.
                    	    if ( cnt63 >= 1 ) break loop63;
                                EarlyExitException eee =
                                    new EarlyExitException(63, input);
                                throw eee;
                        }
                        cnt63++;
                    } while (true);
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return expressions;
    }


    /**
     * CASE and its parts are consecutive siblings, with no DOWN: an optional operand, an optional
     * WHEN list, an optional ELSE result, then END.
     */
    public final ICaseExpression case_expression() throws RecognitionException {
        ICaseExpression caseExpression = null;

        IExpression m =null;
        List<IWhenClause> wl =null;
        IExpression e =null;

        try {
            match(input,CASE,FOLLOW_CASE_in_case_expression2443); 

            int alt65=2;
            int LA65_0 = input.LA(1);

            // The operand is read only when an expression-starting node follows CASE, so WHEN
            // directly after CASE leaves m null.
            if ( (LA65_0==AND||(LA65_0 >= ASTERISK && LA65_0 <= CASE)||LA65_0==COLON||LA65_0==DIMENSION||(LA65_0 >= DOT && LA65_0 <= DOUBLE)||LA65_0==EQ||LA65_0==FALSE||(LA65_0 >= FUNCTION && LA65_0 <= GE)||LA65_0==GT||LA65_0==ID||LA65_0==IS||LA65_0==LE||LA65_0==LT||(LA65_0 >= MINUS && LA65_0 <= NE)||(LA65_0 >= NULL && LA65_0 <= NUMBER)||LA65_0==OR||(LA65_0 >= PARENS_FUN && LA65_0 <= POW)||LA65_0==QUOTED_ID||(LA65_0 >= SIMPLEQUOTEDSTRING && LA65_0 <= SOLIDUS)||LA65_0==STRING||(LA65_0 >= TRUE && LA65_0 <= UNARY_FUN)||LA65_0==XOR) ) {
                alt65=1;
            }
            switch (alt65) {
                case 1 :
                    pushFollow(FOLLOW_expression_in_case_expression2448);
                    m=expression();
                    state._fsp--;
                    break;
            }

            int alt66=2;
            int LA66_0 = input.LA(1);

            if ( (LA66_0==WHEN) ) {
                alt66=1;
            }
            switch (alt66) {
                case 1 :
                    pushFollow(FOLLOW_when_list_in_case_expression2457);
                    wl=when_list();
                    state._fsp--;
                    break;
            }

            int alt67=2;
            int LA67_0 = input.LA(1);

            // ELSE and its result are siblings; the result is the node after ELSE.
            if ( (LA67_0==ELSE) ) {
                alt67=1;
            }
            switch (alt67) {
                case 1 :
                    match(input,ELSE,FOLLOW_ELSE_in_case_expression2464); 

                    pushFollow(FOLLOW_expression_in_case_expression2468);
                    e=expression();
                    state._fsp--;
                    break;
            }

            // END closes the case. Every other part is optional, so CASE END alone gives
            // CaseExpression(null, null, null).
            match(input,END,FOLLOW_END_in_case_expression2474); 

            // Simple case expression and searched case expression
            caseExpression = new CaseExpression(m, wl, e);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return caseExpression;
    }


    /**
     * Reads one or more WHEN subtrees in source order. The list is created on the first clause, so
     * it is null only when none was added.
     */
    public final List<IWhenClause> when_list() throws RecognitionException {
        List<IWhenClause> whenClauses = null;

        IWhenClause w =null;

        try {
            int cnt68=0;
            loop68:
            do {
                int alt68=2;
                int LA68_0 = input.LA(1);

                if ( (LA68_0==WHEN) ) {
                    alt68=1;
                }

                switch (alt68) {
            	case 1 :
            	    pushFollow(FOLLOW_when_clause_in_when_list2500);
            	    w=when_clause();
            	    state._fsp--;

                    if (whenClauses == null) {
                        whenClauses = new ArrayList<IWhenClause>();
                    }
                    whenClauses.add(w);
            	    break;

            	default :
            	    if ( cnt68 >= 1 ) break loop68;
                        EarlyExitException eee =
                            new EarlyExitException(68, input);
                        throw eee;
                }
                cnt68++;
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return whenClauses;
    }


    /**
     * WHEN subtree with exactly two children, matched in order: the tested expression first, then
     * the result.
     */
    public final IWhenClause when_clause() throws RecognitionException {
        IWhenClause whenClause = null;

        IExpression w =null;
        IExpression t =null;

        try {
            match(input,WHEN,FOLLOW_WHEN_in_when_clause2526); 

            match(input, Token.DOWN, null); 
            pushFollow(FOLLOW_expression_in_when_clause2530);
            w=expression();
            state._fsp--;

            pushFollow(FOLLOW_expression_in_when_clause2534);
            t=expression();
            state._fsp--;

            match(input, Token.UP, null); 

            whenClause = new WhenClause(w, t);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return whenClause;
    }


    public final IIdentifier unquoted_identifier() throws RecognitionException {
        IIdentifier id = null;

        CommonTree i=null;
        CommonTree d=null;
        CommonTree a=null;

        try {
            int alt69=3;
            switch ( input.LA(1) ) {
            case AXIS:
                alt69=3;
                break;
            case DIMENSION:
                alt69=2;
                break;
            case ID:
                alt69=1;
                break;
            default:
                NoViableAltException nvae =
                    new NoViableAltException("", 69, 0, input);

                throw nvae;
            }

            switch (alt69) {
                case 1 :
                    // ID text is decoded with UNQUOTED quoting; Identifier.decode receives the
                    // node text unchanged.
                    i=(CommonTree)match(input,ID,FOLLOW_ID_in_unquoted_identifier2556); 
                    id = Identifier.decode(i.getText(), IIdentifier.Quoting.UNQUOTED);
                    break;
                case 2 :
                    // A DIMENSION keyword node used as a name part is decoded the same way as an
                    // ID.
                    d=(CommonTree)match(input,DIMENSION,FOLLOW_DIMENSION_in_unquoted_identifier2566); 
                    id = Identifier.decode(d.getText(), IIdentifier.Quoting.UNQUOTED);
                    break;
                case 3 :
                    // An AXIS keyword node used as a name part is decoded the same way.
                    a=(CommonTree)match(input,AXIS,FOLLOW_AXIS_in_unquoted_identifier2576); 
                    id = Identifier.decode(a.getText(), IIdentifier.Quoting.UNQUOTED);
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return id;
    }


    public final IIdentifier amp_quoted_identifier() throws RecognitionException {
        IIdentifier id = null;

        CommonTree aq=null;

        try {
            aq=(CommonTree)match(input,AMP_QUOTED_ID,FOLLOW_AMP_QUOTED_ID_in_amp_quoted_identifier2599); 

            // AMP_QUOTED_ID text is decoded with KEY quoting; compound_id and post_fixed_term
            // place such a part last.
            id = Identifier.decode(aq.getText(), IIdentifier.Quoting.KEY);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return id;
    }


    public final IIdentifier quoted_identifier() throws RecognitionException {
        IIdentifier id = null;

        CommonTree q=null;

        try {
            q=(CommonTree)match(input,QUOTED_ID,FOLLOW_QUOTED_ID_in_quoted_identifier2623); 

            // QUOTED_ID text is decoded with QUOTED quoting; identifier and post_fixed_term call
            // this for bracketed parts.
            id = Identifier.decode(q.getText(), IIdentifier.Quoting.QUOTED);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input,re);
        }
        return id;
    }


    /**
     * Follow sets, one per match or sub-rule call site, named after the matched element and the
     * rule that contains it. match and pushFollow pass them to ANTLR's error recovery. Each set is
     * a bit mask over the token types declared above, so the sets and the numbering must change
     * together.
     */
    public static final BitSet FOLLOW_expression_in_isolated_expression57 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_select_statement_in_mdx_statement78 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_drillthrough_statement_in_mdx_statement89 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_kpi_statement_in_mdx_statement100 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_member_statement_in_mdx_statement111 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_set_statement_in_mdx_statement122 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_update_member_statement_in_mdx_statement133 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_drop_statement_in_mdx_statement144 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_refresh_statement_in_mdx_statement155 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DRILLTHROUGH_in_drillthrough_statement176 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_MAXROWS_in_drillthrough_statement179 = new BitSet(new long[]{576460752303423488L});
    public static final BitSet FOLLOW_NUMBER_in_drillthrough_statement183 = new BitSet(new long[]{17179869184L, 8192L});
    public static final BitSet FOLLOW_FIRSTROW_in_drillthrough_statement188 = new BitSet(new long[]{576460752303423488L});
    public static final BitSet FOLLOW_NUMBER_in_drillthrough_statement192 = new BitSet(new long[]{0L, 8192L});
    public static final BitSet FOLLOW_select_block_in_drillthrough_statement198 = new BitSet(new long[]{8L, 512L});
    public static final BitSet FOLLOW_return_dt_columns_in_drillthrough_statement203 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_RETURN_in_return_dt_columns230 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_dt_column_in_return_dt_columns235 = new BitSet(new long[]{68719493128L});
    public static final BitSet FOLLOW_drillthrough_function_in_dt_column258 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_drillthrough_compound_id_in_dt_column266 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_select_block_in_select_statement285 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SELECT_in_select_block303 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_WITH_in_select_block306 = new BitSet(new long[]{4503599627370496L, 65536L});
    public static final BitSet FOLLOW_formula_specification_list_in_select_block310 = new BitSet(new long[]{34359738624L});
    public static final BitSet FOLLOW_axis_specification_list_in_select_block317 = new BitSet(new long[]{34359738368L});
    public static final BitSet FOLLOW_FROM_in_select_block321 = new BitSet(new long[]{2199024304384L, 8256L});
    public static final BitSet FOLLOW_from_clause_in_select_block325 = new BitSet(new long[]{4104L, 67108880L});
    public static final BitSet FOLLOW_WHERE_in_select_block330 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_slicer_specification_in_select_block334 = new BitSet(new long[]{4104L, 16L});
    public static final BitSet FOLLOW_cell_props_in_select_block341 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_create_kpi_statement_in_mdx_definition_statement368 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_member_statement_in_mdx_definition_statement379 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_set_statement_in_mdx_definition_statement390 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_update_member_statement_in_mdx_definition_statement401 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_drop_statement_in_mdx_definition_statement412 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_member_statement_in_create_statement434 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_create_set_statement_in_create_statement445 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_CREATE_in_create_set_statement464 = new BitSet(new long[]{1099645845504L, 622592L});
    public static final BitSet FOLLOW_SESSION_in_create_set_statement467 = new BitSet(new long[]{1099645845504L, 589824L});
    public static final BitSet FOLLOW_evaluation_type_in_create_set_statement474 = new BitSet(new long[]{1099511627776L, 65536L});
    public static final BitSet FOLLOW_hidden_type_in_create_set_statement481 = new BitSet(new long[]{0L, 65536L});
    public static final BitSet FOLLOW_set_specification_in_create_set_statement487 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_CREATE_in_create_member_statement509 = new BitSet(new long[]{4504699138998272L, 32768L});
    public static final BitSet FOLLOW_SESSION_in_create_member_statement512 = new BitSet(new long[]{4504699138998272L});
    public static final BitSet FOLLOW_hidden_type_in_create_member_statement519 = new BitSet(new long[]{4503599627370496L});
    public static final BitSet FOLLOW_member_specification_in_create_member_statement525 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_CREATE_in_create_kpi_statement547 = new BitSet(new long[]{17592186044416L});
    public static final BitSet FOLLOW_kpi_specification_in_create_kpi_statement551 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_UPDATE_in_update_member_statement574 = new BitSet(new long[]{4504699138998272L, 98304L});
    public static final BitSet FOLLOW_SESSION_in_update_member_statement577 = new BitSet(new long[]{4504699138998272L, 65536L});
    public static final BitSet FOLLOW_hidden_type_in_update_member_statement584 = new BitSet(new long[]{4503599627370496L, 65536L});
    public static final BitSet FOLLOW_formula_specification_in_update_member_statement590 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DROP_in_drop_statement613 = new BitSet(new long[]{4521191813414912L, 98304L});
    public static final BitSet FOLLOW_SESSION_in_drop_statement616 = new BitSet(new long[]{4521191813414912L, 65536L});
    public static final BitSet FOLLOW_formula_name_specification_in_drop_statement622 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_REFRESH_in_refresh_statement644 = new BitSet(new long[]{-16L, 1073741823L});
    public static final BitSet FOLLOW_build_string_in_refresh_statement648 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_STATIC_in_evaluation_type673 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DYNAMIC_in_evaluation_type684 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_HIDDEN_in_hidden_type711 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SELECT_in_sub_select734 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_NON_VISUAL_in_sub_select739 = new BitSet(new long[]{34359738624L});
    public static final BitSet FOLLOW_axis_specification_list_in_sub_select746 = new BitSet(new long[]{34359738368L});
    public static final BitSet FOLLOW_FROM_in_sub_select750 = new BitSet(new long[]{2199024304384L, 8256L});
    public static final BitSet FOLLOW_from_clause_in_sub_select754 = new BitSet(new long[]{8L, 67108864L});
    public static final BitSet FOLLOW_WHERE_in_sub_select759 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_slicer_specification_in_sub_select763 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_cube_specification_in_from_clause789 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_sub_select_in_from_clause800 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_expression_in_slicer_specification820 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_formula_specification_in_formula_specification_list846 = new BitSet(new long[]{4503599627370498L, 65536L});
    public static final BitSet FOLLOW_member_specification_in_formula_specification897 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_set_specification_in_formula_specification906 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_member_string_specification_in_formula_string_specification928 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_set_string_specification_in_formula_string_specification938 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_member_name_specification_in_formula_name_specification961 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_set_name_specification_in_formula_name_specification971 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_kpi_name_specification_in_formula_name_specification981 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SET_in_set_specification1002 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_set_name_in_set_specification1006 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_set_specification1010 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SET_in_set_string_specification1030 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_set_name_in_set_string_specification1034 = new BitSet(new long[]{-16L, 1073741823L});
    public static final BitSet FOLLOW_build_string_in_set_string_specification1038 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SET_in_set_name_specification1057 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_set_name_in_set_name_specification1061 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_compound_id_in_set_name1084 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_MEMBER_in_member_string_specification1104 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_member_name_in_member_string_specification1108 = new BitSet(new long[]{-16L, 1073741823L});
    public static final BitSet FOLLOW_build_string_in_member_string_specification1112 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_MEMBER_in_member_name_specification1131 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_member_name_in_member_name_specification1135 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_MEMBER_in_member_specification1155 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_member_name_in_member_specification1159 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_member_specification1163 = new BitSet(new long[]{1073741826L});
    public static final BitSet FOLLOW_member_property_def_list_in_member_specification1177 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_compound_id_in_kpi_name1201 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_KPI_in_kpi_name_specification1218 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_kpi_name_in_kpi_name_specification1222 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_KPI_in_kpi_specification1242 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_kpi_name_in_kpi_specification1246 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_kpi_specification1250 = new BitSet(new long[]{1073741826L});
    public static final BitSet FOLLOW_member_property_def_list_in_kpi_specification1264 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_EQ_in_member_property_def_list1291 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_identifier_in_member_property_def_list1295 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_member_property_def_list1299 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_compound_id_in_member_name1339 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_AXIS_in_axis_specification_list1366 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_axis_name_in_axis_specification_list1370 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_axis_specification_list1374 = new BitSet(new long[]{36028797020012552L, 16L});
    public static final BitSet FOLLOW_dim_props_in_axis_specification_list1378 = new BitSet(new long[]{36028797018963976L});
    public static final BitSet FOLLOW_NON_EMPTY_in_axis_specification_list1384 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_COLUMNS_in_axis_name1413 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_ROWS_in_axis_name1420 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_PAGES_in_axis_name1427 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_CHAPTERS_in_axis_name1434 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SECTIONS_in_axis_name1441 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_NUMBER_in_axis_name1450 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_CELL_in_cell_props1467 = new BitSet(new long[]{0L, 16L});
    public static final BitSet FOLLOW_PROPERTIES_in_cell_props1470 = new BitSet(new long[]{2199024304384L, 64L});
    public static final BitSet FOLLOW_cell_property_list_in_cell_props1474 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_cell_property_in_cell_property_list1498 = new BitSet(new long[]{2199024304386L, 64L});
    public static final BitSet FOLLOW_identifier_in_cell_property1520 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_TRUE_in_boolean_literal1539 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_FALSE_in_boolean_literal1546 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DIMENSION_in_dim_props1564 = new BitSet(new long[]{0L, 16L});
    public static final BitSet FOLLOW_PROPERTIES_in_dim_props1567 = new BitSet(new long[]{16384L});
    public static final BitSet FOLLOW_property_list_in_dim_props1571 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_property_in_property_list1596 = new BitSet(new long[]{16386L});
    public static final BitSet FOLLOW_compound_id_in_property1618 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_identifier_in_cube_specification1640 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_CID_in_compound_id1665 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_identifier_in_compound_id1670 = new BitSet(new long[]{2199024304408L, 64L});
    public static final BitSet FOLLOW_amp_quoted_identifier_in_compound_id1679 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_compound_id_in_drillthrough_compound_id1708 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_compound_id_in_isolated_compound_id1727 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_unquoted_identifier_in_identifier1746 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_quoted_identifier_in_identifier1755 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_value_expression_in_expression1775 = new BitSet(new long[]{16386L});
    public static final BitSet FOLLOW_set_name_in_expression1780 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_unary_in_value_expression1802 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_COLON_in_value_expression1820 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_XOR_in_value_expression1828 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_OR_in_value_expression1836 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_AND_in_value_expression1845 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_LT_in_value_expression1854 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_IS_in_value_expression1862 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_LE_in_value_expression1870 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_GT_in_value_expression1878 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_GE_in_value_expression1886 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_NE_in_value_expression1894 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_EQ_in_value_expression1902 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_POW_in_value_expression1910 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_PLUS_in_value_expression1918 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_MINUS_in_value_expression1926 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_ASTERISK_in_value_expression1934 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_SOLIDUS_in_value_expression1942 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_expression_in_value_expression1950 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_value_expression1954 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_post_fixed_term_in_unary1977 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_UNARY_FUN_in_unary1988 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_NOT_in_unary1994 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_EXISTING_in_unary2002 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_MINUS_in_unary2010 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_unary2017 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_term_in_post_fixed_term2040 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_post_fixable_term_in_post_fixed_term2050 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DOT_in_post_fixed_term2059 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_expression_in_post_fixed_term2063 = new BitSet(new long[]{2267743781136L, 64L});
    public static final BitSet FOLLOW_unquoted_identifier_in_post_fixed_term2074 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_quoted_identifier_in_post_fixed_term2088 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_amp_quoted_identifier_in_post_fixed_term2102 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_function_in_post_fixed_term2116 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_FUNCTION_in_function2148 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_unquoted_identifier_in_function2152 = new BitSet(new long[]{-8330451281276401752L, 550895694L});
    public static final BitSet FOLLOW_exp_list_in_function2157 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_FUNCTION_in_function2170 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_PROPERTIES_in_function2172 = new BitSet(new long[]{-8330451281276401752L, 550895694L});
    public static final BitSet FOLLOW_exp_list_in_function2177 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_FUNCTION_in_function2188 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_DIMENSIONS_COUNT_in_function2190 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_FUNCTION_in_function2199 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_LEVELS_COUNT_in_function2201 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_FUNCTION_in_drillthrough_function2222 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_unquoted_identifier_in_drillthrough_function2226 = new BitSet(new long[]{16392L});
    public static final BitSet FOLLOW_drillthrough_compound_id_in_drillthrough_function2231 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_case_expression_in_term2256 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_SIMPLEQUOTEDSTRING_in_term2266 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_STRING_in_term2276 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_NULL_in_term2287 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_NUMBER_in_term2296 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DOUBLE_in_term2306 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_boolean_literal_in_term2315 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_function_in_post_fixable_term2334 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_PARENS_FUN_in_post_fixable_term2342 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_exp_list_in_post_fixable_term2346 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_BRACES_FUN_in_post_fixable_term2355 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_exp_list_in_post_fixable_term2359 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_identifier_in_post_fixable_term2370 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_expression_in_exp_list2396 = new BitSet(new long[]{131074L});
    public static final BitSet FOLLOW_COMMA_in_exp_list2401 = new BitSet(new long[]{-8330451281276401758L, 550895694L});
    public static final BitSet FOLLOW_expression_in_exp_list2405 = new BitSet(new long[]{131074L});
    public static final BitSet FOLLOW_COMMA_in_exp_list2418 = new BitSet(new long[]{-8330451281276401758L, 550895694L});
    public static final BitSet FOLLOW_expression_in_exp_list2422 = new BitSet(new long[]{131074L});
    public static final BitSet FOLLOW_CASE_in_case_expression2443 = new BitSet(new long[]{-8330451280471226464L, 584450126L});
    public static final BitSet FOLLOW_expression_in_case_expression2448 = new BitSet(new long[]{805306368L, 33554432L});
    public static final BitSet FOLLOW_when_list_in_case_expression2457 = new BitSet(new long[]{805306368L});
    public static final BitSet FOLLOW_ELSE_in_case_expression2464 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_case_expression2468 = new BitSet(new long[]{536870912L});
    public static final BitSet FOLLOW_END_in_case_expression2474 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_when_clause_in_when_list2500 = new BitSet(new long[]{2L, 33554432L});
    public static final BitSet FOLLOW_WHEN_in_when_clause2526 = new BitSet(new long[]{4L});
    public static final BitSet FOLLOW_expression_in_when_clause2530 = new BitSet(new long[]{-8330451281276532832L, 550895694L});
    public static final BitSet FOLLOW_expression_in_when_clause2534 = new BitSet(new long[]{8L});
    public static final BitSet FOLLOW_ID_in_unquoted_identifier2556 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_DIMENSION_in_unquoted_identifier2566 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_AXIS_in_unquoted_identifier2576 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_AMP_QUOTED_ID_in_amp_quoted_identifier2599 = new BitSet(new long[]{2L});
    public static final BitSet FOLLOW_QUOTED_ID_in_quoted_identifier2623 = new BitSet(new long[]{2L});

}
