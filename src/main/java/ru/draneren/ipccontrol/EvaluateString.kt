package ru.draneren.ipccontrol

import java.util.Stack

/**
 * Expression Evaluation:
 *
 * Evaluates a simple expression given as a string. The expression may contain
 * operators +, -, * and /, integers and parentheses.
 * Т.е. результат выражения, заданного в виде текста.
 * Например, "5 + ((1 + 2) * 4) - 3"
 *
 */
object EvaluateString
{
    // Integer arithmetic only, and division truncates toward zero. Overflow wraps silently.
    // Unrecognised characters are skipped. There is no unary minus, so "-3" pops an empty stack
    // and throws EmptyStackException, as does an empty string.
    fun evaluate(expression:String):Int
    {
        //Stack for Number: 'values'
        val values = Stack<Int>()

        //Stack for Operators: 'ops'
        val ops = Stack<Char>()
        val _This_Exp=expression.toCharArray()

        var i = 0
        while (i < _This_Exp.size)
        {
            //Current token is a whitespace, skip it
            if (_This_Exp[i] == ' ')
            {
                i++
                continue
            }

            // Current token is a number,
            // parse it and push it to stack for numbers
            if (_This_Exp[i] >= '0' && _This_Exp[i] <= '9')
            {
                val sbuf = StringBuffer()
                while (i < _This_Exp.size && _This_Exp[i] >= '0' && _This_Exp[i] <= '9')
                    sbuf.append(_This_Exp[i++])

                // A digit run beyond the Int range throws NumberFormatException.
                values.push(sbuf.toString().toInt())
                // i already points past the number; compensate for the i++ below
                i--
            }
            // Current token is an opening brace,
            // push it to 'ops'
            else if (_This_Exp[i] == '(')
                ops.push(_This_Exp[i])

            // Closing brace encountered,
            // solve entire brace
            else if (_This_Exp[i] == ')')
            {
               // A ')' with no matching '(' makes peek() throw EmptyStackException.
               while(ops.peek() != '(') //loop exits when opening brace is on top
                {
                    // The right operand is popped first, and applyOp takes it as b. For "7-2", b=2
                    // and a=7, giving 5.
                    val b = values.pop()
                    val a = values.pop()
                    values.push(
                        applyOp(
                            ops.pop(),
                            b,
                            a
                        )
                    )
                }
                ops.pop()
            }

            // Current token is an operator.
            else if (_This_Exp[i] == '+' || _This_Exp[i] == '-' || _This_Exp[i] == '*' || _This_Exp[i] == '/')
            {
                // While top of 'ops' has same or greater
                // precedence to current token,
                // which is an operator.
                // Apply operator on top of 'ops' to top two elements in values stack
                while (!ops.empty() && hasPrecedence(
                        _This_Exp[i],
                        ops.peek()
                    )
                )
                {
                    val b = values.pop()
                    val a = values.pop()
                    values.push(
                        applyOp(
                            ops.pop(),
                            b,
                            a
                        )
                    )
                }

                // Push current token to 'ops'.
                ops.push(_This_Exp[i])
            }
            i++
        }

        // Entire expression has been parsed
        // at this point, apply remaining 'ops'
        // to remaining values
        while (!ops.empty())
        {
            val b = values.pop()
            val a = values.pop()
            values.push(
                applyOp(
                    ops.pop(),
                    b,
                    a
                )
            )
        }

        // Top of 'values' contains result, return it
        return (values.pop())
    }

    // Returns true if Operator 'op2' has higher or same precedence as Operator 'op1'
    fun hasPrecedence(op1: Char, op2: Char):Boolean
    {
        // A '(' on the stack blocks reduction, so inner operators wait for their ')'.
        return if (op2 == '(' || op2 == ')')
        {
            false
        } else if ((op1 == '*' || op1 == '/') && (op2 == '+' || op2 == '-'))
        {
                false
        } else
        {
            true
        }
    }

    // A utility method returning result a - b, a + b etc.
    fun applyOp(op: Char, b: Int, a: Int) :Int
    {
        if( op == '+')
        {
            return a + b
        }

        if(op == '-')
        {
            return a- b
        }

        if(op == '*')
        {
            return a * b
        }

        if(op == '/')
        {
            // A zero divisor throws UnsupportedOperationException instead of ArithmeticException.
            if (b == 0) throw UnsupportedOperationException("Cannot divide by zero")
            return a / b
        }
        return 0
    }
}
