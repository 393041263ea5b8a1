/**
 * MDX grammar: the lexer MDXLexer and the parser MDXParser.
 *
 * The parser builds the syntax tree walked by MDXSemanticTreeBuilder. Token types are numbered
 * by ANTLR in alphabetical order of their names, so this grammar declares exactly the token
 * names of MDXSemanticTreeBuilder.tokenNames and no quoted literal in parser rules.
 *
 * Keywords are written upper-case: IgnoreCaseANTLRStringStream upper-cases the lookahead.
 */
grammar MDX;

options {
	output = AST;
	ASTLabelType = CommonTree;
}

tokens {
	// Root of a brace set: {a, b}.
	BRACES_FUN;
	// Root of a compound identifier: [a].[b].&[c].
	CID;
	// Reserved, never produced.
	EXACT;
	// Root of a function call: f(a, b), Properties(...), Dimensions.Count, Levels.Count.
	FUNCTION;
	// Reserved, never produced.
	GLOBAL;
	// Reserved, never produced.
	IDENTIFIER;
	// Reserved, never produced.
	OPPOSITE;
	// Root of a parenthesised list: (a) or the tuple (a, b).
	PARENS_FUN;
	// Root of a prefix operator: NOT, EXISTING or unary minus, then the operand.
	UNARY_FUN;
}

@header {
package com.syvirel.pivot.mdx.parser.impl;

import com.syvirel.pivot.mdx.MdxRuntimeException;
}

@lexer::header {
package com.syvirel.pivot.mdx.parser.impl;

import com.syvirel.pivot.mdx.MdxRuntimeException;
}

@members {
	/**
	 * A syntax error is not printed and recovered from: it ends the parsing with an
	 * MdxRuntimeException.
	 */
	@Override
	public void emitErrorMessage(String msg) {
		throw new MdxRuntimeException("Parser failure: " + msg);
	}
}

@lexer::members {
	/**
	 * A lexical error is not printed and skipped: it ends the parsing with an
	 * MdxRuntimeException.
	 */
	@Override
	public void emitErrorMessage(String msg) {
		throw new MdxRuntimeException("Parser failure: " + msg);
	}

	/**
	 * Called at the end of a plain name: NON followed by EMPTY or VISUAL, Dimensions followed
	 * by .Count and Levels followed by .Count are read on as one token (NON_EMPTY, NON_VISUAL,
	 * DIMENSIONS_COUNT, LEVELS_COUNT). A name that only starts like them stays an ID, so
	 * "Non", "Dimensions.Item" or "Levels.CountX" are still read as plain names.
	 *
	 * @param type the type of the name read so far
	 * @return the type of the token, after consuming the extra characters if any
	 */
	private int extendId(int type) {
		int n = getText().length();
		if (n == 3 && matches(-3, "NON")) {
			int o = 0;
			while (isWhiteSpace(la(o))) {
				o++;
			}
			if (o > 0 && matches(o, "EMPTY") && !isIdChar(la(o + 5))) {
				consumeChars(o + 5);
				return NON_EMPTY;
			}
			if (o > 0 && matches(o, "VISUAL") && !isIdChar(la(o + 6))) {
				consumeChars(o + 6);
				return NON_VISUAL;
			}
		} else if (n == 10 && matches(-10, "DIMENSIONS") && matches(0, ".COUNT") && !isIdChar(la(6))) {
			consumeChars(6);
			return DIMENSIONS_COUNT;
		} else if (n == 6 && matches(-6, "LEVELS") && matches(0, ".COUNT") && !isIdChar(la(6))) {
			consumeChars(6);
			return LEVELS_COUNT;
		}
		return type;
	}

	/** The character at the given offset: 0 is the next one, -1 the last one read. */
	private int la(int offset) {
		return input.LA(offset >= 0 ? offset + 1 : offset);
	}

	/** Whether the characters from the given offset are those of s. */
	private boolean matches(int offset, String s) {
		for (int i = 0; i < s.length(); i++) {
			if (la(offset + i) != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private void consumeChars(int count) {
		for (int i = 0; i < count; i++) {
			input.consume();
		}
	}

	private static boolean isWhiteSpace(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
	}

	/** Whether c may continue a plain name (same characters as the ID rule). */
	private static boolean isIdChar(int c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '$'
				|| (c >= '\u00C0' && c <= '\u00D6') || (c >= '\u00D8' && c <= '\u00F6') || (c >= '\u00F8' && c <= '\uFFFE');
	}
}

// ---------------------------------------------------------------------------------------------
// Entry rules
// ---------------------------------------------------------------------------------------------

/** Any statement. */
mdx_statement
	:	(	select_block
		|	drillthrough_block
		|	create_kpi_block
		|	create_member_block
		|	create_set_block
		|	update_member_block
		|	drop_block
		|	refresh_block
		)
		SEMICOLON!? EOF!
	;

/** CREATE, UPDATE or DROP statements only. */
mdx_definition_statement
	:	(	create_kpi_block
		|	create_member_block
		|	create_set_block
		|	update_member_block
		|	drop_block
		)
		SEMICOLON!? EOF!
	;

/** CREATE MEMBER or CREATE SET. */
create_statement
	:	(	create_member_block
		|	create_set_block
		)
		SEMICOLON!? EOF!
	;

update_member_statement
	:	update_member_block SEMICOLON!? EOF!
	;

select_statement
	:	select_block SEMICOLON!? EOF!
	;

drillthrough_statement
	:	drillthrough_block SEMICOLON!? EOF!
	;

isolated_expression
	:	expression EOF!
	;

isolated_compound_id
	:	compound_id EOF!
	;

// ---------------------------------------------------------------------------------------------
// Statements
// ---------------------------------------------------------------------------------------------

/** ^(SELECT (WITH formula+)? AXIS* FROM from (WHERE slicer)? cell_props?) */
select_block
	:	with_clause?
		SELECT (axis_specification (COMMA axis_specification)*)?
		FROM from_clause
		(WHERE slicer_specification)?
		cell_props?
		-> ^(SELECT with_clause? axis_specification* FROM from_clause (WHERE slicer_specification)? cell_props?)
	;

with_clause
	:	WITH formula_specification+
	;

/** ^(DRILLTHROUGH (MAXROWS n)? (FIRSTROW n)? select ^(RETURN column+)?) */
drillthrough_block
	:	DRILLTHROUGH^ (MAXROWS NUMBER)? (FIRSTROW NUMBER)? select_block return_dt_columns?
	;

return_dt_columns
	:	RETURN^ dt_column (COMMA! dt_column)*
	;

dt_column
	:	drillthrough_function
	|	compound_id
	;

drillthrough_function
	:	unquoted_identifier LPAREN compound_id? RPAREN
		-> ^(FUNCTION unquoted_identifier compound_id?)
	;

/** Flat: CREATE SESSION? HIDDEN? MEMBER name expression ^(EQ property value)* */
create_member_block
	:	CREATE SESSION? hidden_type? member_specification
	;

/** Flat: CREATE SESSION? (STATIC | DYNAMIC)? HIDDEN? SET name expression */
create_set_block
	:	CREATE SESSION? evaluation_type? hidden_type? set_specification
	;

/** Flat: CREATE KPI name expression ^(EQ property value)* */
create_kpi_block
	:	CREATE kpi_specification
	;

/** Flat: UPDATE SESSION? HIDDEN? (MEMBER | SET) name expression ... */
update_member_block
	:	UPDATE SESSION? hidden_type? formula_specification
	;

/** Flat: DROP SESSION? (MEMBER | SET | KPI) name */
drop_block
	:	DROP SESSION? formula_name_specification
	;

/** Flat: REFRESH followed by every token of the statement. */
refresh_block
	:	REFRESH ~(SEMICOLON)+
	;

evaluation_type
	:	STATIC
	|	DYNAMIC
	;

hidden_type
	:	HIDDEN
	;

// ---------------------------------------------------------------------------------------------
// Formulas
// ---------------------------------------------------------------------------------------------

formula_specification
	:	member_specification
	|	set_specification
	;

formula_name_specification
	:	MEMBER member_name
	|	SET set_name
	|	KPI kpi_name
	;

member_specification
	:	MEMBER member_name AS expression (COMMA member_property_definition)*
		-> MEMBER member_name expression member_property_definition*
	;

set_specification
	:	SET set_name AS expression
		-> SET set_name expression
	;

kpi_specification
	:	KPI kpi_name AS expression (COMMA member_property_definition)*
		-> KPI kpi_name expression member_property_definition*
	;

/** ^(EQ property value) */
member_property_definition
	:	identifier EQ^ expression
	;

member_name
	:	compound_id
	;

set_name
	:	compound_id
	;

kpi_name
	:	compound_id
	;

// ---------------------------------------------------------------------------------------------
// Axes, FROM, WHERE, properties
// ---------------------------------------------------------------------------------------------

/** ^(AXIS name expression dim_props? NON_EMPTY?) */
axis_specification
	:	NON_EMPTY? expression dim_props? ON axis_name
		-> ^(AXIS axis_name expression dim_props? NON_EMPTY?)
	;

axis_name
	:	COLUMNS
	|	ROWS
	|	PAGES
	|	CHAPTERS
	|	SECTIONS
	|	NUMBER
	|	AXIS LPAREN NUMBER RPAREN -> NUMBER
	;

/** Flat: DIMENSION? PROPERTIES ^(CID ...)+ */
dim_props
	:	DIMENSION? PROPERTIES property (COMMA property)*
		-> DIMENSION? PROPERTIES property+
	;

property
	:	compound_id
	;

/** Flat: CELL? PROPERTIES identifier+ */
cell_props
	:	CELL? PROPERTIES cell_property (COMMA cell_property)*
		-> CELL? PROPERTIES cell_property+
	;

cell_property
	:	identifier
	;

from_clause
	:	cube_specification
	|	sub_select
	;

cube_specification
	:	identifier
	;

/** ^(SELECT NON_VISUAL? AXIS* FROM from (WHERE slicer)?) */
sub_select
	:	NON_VISUAL? LPAREN
		SELECT (axis_specification (COMMA axis_specification)*)?
		FROM from_clause
		(WHERE slicer_specification)?
		RPAREN
		-> ^(SELECT NON_VISUAL? axis_specification* FROM from_clause (WHERE slicer_specification)?)
	;

slicer_specification
	:	expression
	;

// ---------------------------------------------------------------------------------------------
// Expressions
// ---------------------------------------------------------------------------------------------

/** A value, optionally followed by its set alias: value AS [alias] gives value ^(CID ...). */
expression
	:	value_expression (AS! set_name)?
	;

/** Lowest precedence: OR, XOR and the range operator ':'. */
value_expression
	:	and_expression ((OR^ | XOR^ | COLON^) and_expression)*
	;

and_expression
	:	not_expression (AND^ not_expression)*
	;

not_expression
	:	NOT not_expression -> ^(UNARY_FUN NOT not_expression)
	|	comparison_expression
	;

comparison_expression
	:	additive_expression ((EQ^ | NE^ | LT^ | GT^ | LE^ | GE^ | IS^) additive_expression)*
	;

additive_expression
	:	multiplicative_expression ((PLUS^ | MINUS^) multiplicative_expression)*
	;

multiplicative_expression
	:	power_expression ((ASTERISK^ | SOLIDUS^) power_expression)*
	;

power_expression
	:	unary_expression (POW^ unary_expression)*
	;

unary_expression
	:	MINUS unary_expression -> ^(UNARY_FUN MINUS unary_expression)
	|	PLUS! unary_expression
	|	EXISTING unary_expression -> ^(UNARY_FUN EXISTING unary_expression)
	|	post_fixed_term
	;

/** a.b.c gives ^(DOT ^(DOT a b) c); a.f(x) gives ^(DOT a ^(FUNCTION f x)). */
post_fixed_term
	:	(primary_term -> primary_term)
		(	DOT post_fix
			-> ^(DOT $post_fixed_term post_fix)
		)*
	;

/** What may follow a dot. */
post_fix
	:	function
	|	unquoted_identifier
	|	QUOTED_ID
	|	AMP_QUOTED_ID
	;

primary_term
	:	term
	|	post_fixable_term
	;

/** Literals and CASE. CASE, ELSE and END stay flat beside the WHEN subtrees. */
term
	:	case_expression
	|	SIMPLEQUOTEDSTRING
	|	STRING
	|	NULL
	|	NUMBER
	|	DOUBLE
	|	TRUE
	|	FALSE
	;

post_fixable_term
	:	function
	|	LPAREN exp_list RPAREN -> ^(PARENS_FUN exp_list)
	|	LBRACE exp_list? RBRACE -> ^(BRACES_FUN exp_list?)
	|	identifier
	;

/** ^(FUNCTION name args...), ^(FUNCTION PROPERTIES args...), ^(FUNCTION DIMENSIONS_COUNT) or ^(FUNCTION LEVELS_COUNT) */
function
	:	unquoted_identifier LPAREN exp_list? RPAREN
		-> ^(FUNCTION unquoted_identifier exp_list?)
	|	PROPERTIES LPAREN exp_list? RPAREN
		-> ^(FUNCTION PROPERTIES exp_list?)
	|	DIMENSIONS_COUNT
		-> ^(FUNCTION DIMENSIONS_COUNT)
	|	LEVELS_COUNT
		-> ^(FUNCTION LEVELS_COUNT)
	;

/** Flat arguments with their commas, so that empty arguments keep their position. */
exp_list
	:	expression (COMMA expression?)*
	|	(COMMA expression?)+
	;

/** Flat: CASE operand? ^(WHEN cond result)* (ELSE expression)? END */
case_expression
	:	CASE expression? when_clause* (ELSE expression)? END
	;

when_clause
	:	WHEN expression THEN expression
		-> ^(WHEN expression expression)
	;

// ---------------------------------------------------------------------------------------------
// Identifiers
// ---------------------------------------------------------------------------------------------

/** ^(CID identifier+ AMP_QUOTED_ID?) */
compound_id
	:	identifier (DOT identifier)* (DOT AMP_QUOTED_ID)?
		-> ^(CID identifier+ AMP_QUOTED_ID?)
	;

identifier
	:	unquoted_identifier
	|	QUOTED_ID
	;

/** The keywords AXIS and DIMENSION may also be used as plain names. */
unquoted_identifier
	:	ID
	|	DIMENSION
	|	AXIS
	;

// ---------------------------------------------------------------------------------------------
// Lexer
// ---------------------------------------------------------------------------------------------

// Keywords

AND				: 'AND';
AS				: 'AS';
AXIS			: 'AXIS';
CASE			: 'CASE';
CELL			: 'CELL';
CHAPTERS		: 'CHAPTERS';
COLUMNS			: 'COLUMNS';
CREATE			: 'CREATE';
DIMENSION		: 'DIMENSION';
DRILLTHROUGH	: 'DRILLTHROUGH';
DROP			: 'DROP';
DYNAMIC			: 'DYNAMIC';
ELSE			: 'ELSE';
END				: 'END';
EXISTING		: 'EXISTING';
FALSE			: 'FALSE';
FIRSTROW		: 'FIRSTROW';
FROM			: 'FROM';
HIDDEN			: 'HIDDEN';
IS				: 'IS';
KPI				: 'KPI';
MAXROWS			: 'MAXROWS';
MEMBER			: 'MEMBER';
NOT				: 'NOT';
NULL			: 'NULL';
ON				: 'ON';
OR				: 'OR';
PAGES			: 'PAGES';
PROPERTIES		: 'PROPERTIES';
REFRESH			: 'REFRESH';
RETURN			: 'RETURN';
ROWS			: 'ROWS';
SECTIONS		: 'SECTIONS';
SELECT			: 'SELECT';
SESSION			: 'SESSION';
SET				: 'SET';
STATIC			: 'STATIC';
THEN			: 'THEN';
TRUE			: 'TRUE';
UPDATE			: 'UPDATE';
WHEN			: 'WHEN';
WHERE			: 'WHERE';
WITH			: 'WITH';
XOR				: 'XOR';

// Operators and punctuation

ASTERISK		: '*';
COLON			: ':';
COMMA			: ',';
DOT				: '.';
EQ				: '=';
GE				: '>=';
GT				: '>';
LE				: '<=';
LT				: '<';
NE				: '<>';
MINUS			: '-';
PLUS			: '+';
POW				: '^';
SOLIDUS			: '/';
LBRACE			: '{';
RBRACE			: '}';
LPAREN			: '(';
RPAREN			: ')';
SEMICOLON		: ';';

// Literals

/** An integer. */
NUMBER			: ('0'..'9')+;

/** A decimal number: 1.5, 1.5E3, 2E-3. */
DOUBLE
	:	('0'..'9')+ '.' ('0'..'9')+ (('E' | 'e') ('+' | '-')? ('0'..'9')+)?
	|	('0'..'9')+ ('E' | 'e') ('+' | '-')? ('0'..'9')+
	;

/** A double-quoted string; a quote inside is doubled, and undoubled in the token text between its delimiters. */
STRING			: QUOTE (~'"' | '""')* QUOTE { setText("\"" + getText().substring(1, getText().length() - 1).replace("\"\"", "\"") + "\""); };

/** A single-quoted string; a quote inside is doubled, and undoubled in the token text between its delimiters. */
SIMPLEQUOTEDSTRING	: '\'' (~'\'' | '\'\'')* '\'' { setText("'" + getText().substring(1, getText().length() - 1).replace("''", "'") + "'"); };

// Identifiers

/** A bracketed name, brackets included: [My Name]. A ] inside is doubled. */
QUOTED_ID		: OBRACKET (~']' | DOUBLE_END_BRACKET)* CBRACKET;

/** A key, ampersand and brackets included: &[12]. */
AMP_QUOTED_ID	: '&' OBRACKET (~']' | DOUBLE_END_BRACKET)* CBRACKET;

/**
 * A plain name: a letter, '_' or '$', then letters, digits, '_' or '$'. Also gives the
 * NON_EMPTY, NON_VISUAL, DIMENSIONS_COUNT and LEVELS_COUNT tokens (see extendId).
 */
ID
	:	('A'..'Z' | 'a'..'z' | '_' | '$' | '\u00C0'..'\u00D6' | '\u00D8'..'\u00F6' | '\u00F8'..'\uFFFE')
		('A'..'Z' | 'a'..'z' | '_' | '$' | '0'..'9' | '\u00C0'..'\u00D6' | '\u00D8'..'\u00F6' | '\u00F8'..'\uFFFE')*
		{$type = extendId($type);}
	;

// Skipped

/** Block comment. */
COMMENT			: '/*' (options {greedy=false;} : .)* '*/' {$channel = Token.HIDDEN_CHANNEL;};

/** Line comment, with -- or //. */
LINE_COMMENT	: ('--' | '//') ~('\n' | '\r')* {$channel = Token.HIDDEN_CHANNEL;};

WS				: (' ' | '\t' | '\r' | '\n' | '\f')+ {$channel = Token.HIDDEN_CHANNEL;};

// Fragments (the only fragment names are those of the walker's token list)

fragment OBRACKET			: '[';
fragment CBRACKET			: ']';
fragment DOUBLE_END_BRACKET	: ']]';
fragment QUOTE				: '"';

// Tokens produced by the ID rule (see extendId), never matched on their own.

/** NON EMPTY, with any white space between the two words. */
fragment NON_EMPTY			: 'NON' (' ' | '\t' | '\r' | '\n' | '\f')+ 'EMPTY';

/** NON VISUAL, with any white space between the two words. */
fragment NON_VISUAL			: 'NON' (' ' | '\t' | '\r' | '\n' | '\f')+ 'VISUAL';

/** Dimensions.Count */
fragment DIMENSIONS_COUNT	: 'DIMENSIONS.COUNT';

/** Levels.Count, after a hierarchy: [Time].Levels.Count */
fragment LEVELS_COUNT		: 'LEVELS.COUNT';
