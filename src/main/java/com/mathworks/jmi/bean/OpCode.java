/*
 * Names the JVM instruction-set opcodes as byte constants, so code that builds or reads class-file
 * bytecode can refer to each instruction. Each value equals the opcode byte in the JVM
 * specification. Because the constants live in an interface, implementing classes can use the
 * names unqualified. Values of 0x80 and above are stored as negative bytes. Four names carry an
 * op_ prefix, and the last declaration adds alternate spellings.
 */
package com.mathworks.jmi.bean;

public interface OpCode
{

                                // Stack Ops
    public static final byte nop            = 0x00; // 0
    public static final byte aconst_null    = 0x01; // 1
    /**
     * iconst_m1 through iconst_5 push the ints -1 to 5 and take no operand bytes. iconst_n equals
     * 0x03 + n, so iconst_2 = 0x03 + 2 = 0x05.
     */
    public static final byte iconst_m1      = 0x02; // 2
    public static final byte iconst_0       = 0x03; // 3
    public static final byte iconst_1       = 0x04; // 4
    public static final byte iconst_2       = 0x05; // 5
    public static final byte iconst_3       = 0x06; // 6
    public static final byte iconst_4       = 0x07; // 7
    public static final byte iconst_5       = 0x08; // 8
    /**
     * These push fixed long, float and double constants with no operands. Long and double values
     * take two stack slots.
     */
    public static final byte lconst_0       = 0x09; // 9
    public static final byte lconst_1       = 0x0A; // 10
    public static final byte fconst_0       = 0x0B; // 11
    public static final byte fconst_1       = 0x0C; // 12
    public static final byte fconst_2       = 0x0D; // 13
    public static final byte dconst_0       = 0x0E; // 14
    public static final byte dconst_1       = 0x0F; // 15
    /**
     * bipush is followed by one signed operand byte. sipush is followed by two bytes, high byte
     * first, which covers -32768 to 32767.
     */
    public static final byte bipush         = 0x10; // 16
    public static final byte sipush         = 0x11; // 17
    /**
     * ldc takes a one-byte constant-pool index, so it reaches only entries up to 255. ldc_w takes
     * a two-byte index, and ldc2_w loads a long or double through a two-byte index.
     */
    public static final byte ldc            = 0x12; // 18
    public static final byte ldc_w          = 0x13; // 19
    public static final byte ldc2_w         = 0x14; // 20

                                // Local Vars
    public static final byte iload          = 0x15; // 21
    /**
     * The typed load forms take a one-byte local-variable index. A wide prefix widens that index
     * to two bytes.
     */
    public static final byte lload          = 0x16; // 22
    public static final byte fload          = 0x17; // 23
    public static final byte dload          = 0x18; // 24
    public static final byte aload          = 0x19; // 25
    /**
     * The shortcut forms encode the slot in the opcode, in blocks of four per type: int at 0x1A,
     * long at 0x1E, float at 0x22, double at 0x26 and reference at 0x2A. For example, aload_2 =
     * 0x2A + 2 = 0x2C.
     */
    public static final byte iload_0        = 0x1A; // 26
    public static final byte iload_1        = 0x1B; // 27
    public static final byte iload_2        = 0x1C; // 28
    public static final byte iload_3        = 0x1D; // 29
    public static final byte lload_0        = 0x1E; // 30
    public static final byte lload_1        = 0x1F; // 31
    public static final byte lload_2        = 0x20; // 32
    public static final byte lload_3        = 0x21; // 33
    public static final byte fload_0        = 0x22; // 34
    public static final byte fload_1        = 0x23; // 35
    public static final byte fload_2        = 0x24; // 36
    public static final byte fload_3        = 0x25; // 37
    public static final byte dload_0        = 0x26; // 38
    public static final byte dload_1        = 0x27; // 39
    public static final byte dload_2        = 0x28; // 40
    public static final byte dload_3        = 0x29; // 41
    public static final byte aload_0        = 0x2A; // 42
    public static final byte aload_1        = 0x2B; // 43
    public static final byte aload_2        = 0x2C; // 44
    public static final byte aload_3        = 0x2D; // 45

                                // Arrays
    public static final byte iaload         = 0x2E; // 46
    public static final byte laload         = 0x2F; // 47
    public static final byte faload         = 0x30; // 48
    public static final byte daload         = 0x31; // 49
    public static final byte aaload         = 0x32; // 50
    /**
     * baload and bastore serve both byte and boolean arrays.
     */
    public static final byte baload         = 0x33; // 51
    public static final byte caload         = 0x34; // 52
    public static final byte saload         = 0x35; // 53
    /**
     * istore through astore_3 store into local variables. Each one mirrors its load at the load's
     * value plus 0x21, for example istore 0x36 = iload 0x15 + 0x21.
     */
    public static final byte istore         = 0x36; // 54
    public static final byte lstore         = 0x37; // 55
    public static final byte fstore         = 0x38; // 56
    public static final byte dstore         = 0x39; // 57
    public static final byte astore         = 0x3A; // 58
    /**
     * istore_n equals 0x3B + n, and the other types follow in blocks of four, as the load
     * shortcuts do.
     */
    public static final byte istore_0       = 0x3B; // 59
    public static final byte istore_1       = 0x3C; // 60
    public static final byte istore_2       = 0x3D; // 61
    public static final byte istore_3       = 0x3E; // 62
    public static final byte lstore_0       = 0x3F; // 63
    public static final byte lstore_1       = 0x40; // 64
    public static final byte lstore_2       = 0x41; // 65
    public static final byte lstore_3       = 0x42; // 66
    public static final byte fstore_0       = 0x43; // 67
    public static final byte fstore_1       = 0x44; // 68
    public static final byte fstore_2       = 0x45; // 69
    public static final byte fstore_3       = 0x46; // 70
    public static final byte dstore_0       = 0x47; // 71
    public static final byte dstore_1       = 0x48; // 72
    public static final byte dstore_2       = 0x49; // 73
    public static final byte dstore_3       = 0x4A; // 74
    public static final byte astore_0       = 0x4B; // 75
    public static final byte astore_1       = 0x4C; // 76
    public static final byte astore_2       = 0x4D; // 77
    public static final byte astore_3       = 0x4E; // 78
    /**
     * Array stores pop the array reference, the index and the value. Each equals its array load
     * plus 0x21, for example iastore 0x4F = iaload 0x2E + 0x21.
     */
    public static final byte iastore        = 0x4F; // 79
    public static final byte lastore        = 0x50; // 80
    public static final byte fastore        = 0x51; // 81
    public static final byte dastore        = 0x52; // 82
    public static final byte aastore        = 0x53; // 83
    public static final byte bastore        = 0x54; // 84
    public static final byte castore        = 0x55; // 85
    public static final byte sastore        = 0x56; // 86
    /**
     * The pop, dup and swap forms act on untyped stack slots. The pop2 and dup2 forms move a long
     * or double as one two-slot value.
     */
    public static final byte pop            = 0x57; // 87
    public static final byte pop2           = 0x58; // 88
    public static final byte dup            = 0x59; // 89
    public static final byte dup_x1         = 0x5A; // 90
    public static final byte dup_x2         = 0x5B; // 91
    public static final byte dup2           = 0x5C; // 92
    public static final byte dup2_x1        = 0x5D; // 93
    public static final byte dup2_x2        = 0x5E; // 94
    public static final byte swap           = 0x5F; // 95

                                // Math
    public static final byte iadd           = 0x60; // 96
    /**
     * Arithmetic opcodes come in groups of four, in the order int, long, float, double. For
     * example, idiv is 0x6C, ldiv 0x6D, fdiv 0x6E and ddiv 0x6F.
     */
    public static final byte ladd           = 0x61; // 97
    public static final byte fadd           = 0x62; // 98
    public static final byte dadd           = 0x63; // 99
    public static final byte isub           = 0x64; // 100
    public static final byte lsub           = 0x65; // 101
    public static final byte fsub           = 0x66; // 102
    public static final byte dsub           = 0x67; // 103
    public static final byte imul           = 0x68; // 104
    public static final byte lmul           = 0x69; // 105
    public static final byte fmul           = 0x6A; // 106
    public static final byte dmul           = 0x6B; // 107
    public static final byte idiv           = 0x6C; // 108
    public static final byte ldiv           = 0x6D; // 109
    public static final byte fdiv           = 0x6E; // 110
    public static final byte ddiv           = 0x6F; // 111
    /**
     * idiv, ldiv, irem and lrem throw ArithmeticException on a zero divisor. The float and double
     * forms yield NaN or infinity instead.
     */
    public static final byte irem           = 0x70; // 112
    public static final byte lrem           = 0x71; // 113
    public static final byte frem           = 0x72; // 114
    public static final byte drem           = 0x73; // 115
    public static final byte ineg           = 0x74; // 116
    public static final byte lneg           = 0x75; // 117
    public static final byte fneg           = 0x76; // 118
    public static final byte dneg           = 0x77; // 119
    /**
     * Shifts alternate between int and long. The shift distance uses only its low 5 bits for int
     * and its low 6 bits for long.
     */
    public static final byte ishl           = 0x78; // 120
    public static final byte lshl           = 0x79; // 121
    public static final byte ishr           = 0x7A; // 122
    public static final byte lshr           = 0x7B; // 123
    public static final byte iushr          = 0x7C; // 124
    public static final byte lushr          = 0x7D; // 125
    public static final byte iand           = 0x7E; // 126
    public static final byte land           = 0x7F; // 127
    /**
     * The cast is needed because 0x80 exceeds the byte maximum of 127, so ior holds -128. An
     * opcode read as an unsigned int 128 does not equal ior until it is cast to byte or ior is
     * masked with 0xFF.
     */
    public static final byte ior            = (byte)0x80; // 128
    public static final byte lor            = (byte)0x81; // 129
    public static final byte ixor           = (byte)0x82; // 130
    public static final byte lxor           = (byte)0x83; // 131
    /**
     * iinc takes a one-byte local index and a signed one-byte constant. It changes the local in
     * place without touching the operand stack.
     */
    public static final byte iinc           = (byte)0x84; // 132

                                // Conversion
    public static final byte i2l            = (byte)0x85; // 133
    /**
     * Conversions are named source2target using i, l, f and d. i2b and i2s sign-extend the
     * narrowed int back to int, while i2c zero-extends it.
     */
    public static final byte i2f            = (byte)0x86; // 134
    public static final byte i2d            = (byte)0x87; // 135
    public static final byte l2i            = (byte)0x88; // 136
    public static final byte l2f            = (byte)0x89; // 137
    public static final byte l2d            = (byte)0x8A; // 138
    public static final byte f2i            = (byte)0x8B; // 139
    public static final byte f2l            = (byte)0x8C; // 140
    public static final byte f2d            = (byte)0x8D; // 141
    public static final byte d2i            = (byte)0x8E; // 142
    public static final byte d2l            = (byte)0x8F; // 143
    public static final byte d2f            = (byte)0x90; // 144
    public static final byte i2b            = (byte)0x91; // 145
    public static final byte i2c            = (byte)0x92; // 146
    public static final byte i2s            = (byte)0x93; // 147

                                // Logical
    public static final byte lcmp           = (byte)0x94; // 148
    /**
     * lcmp pushes -1, 0 or 1. The l and g forms of fcmp and dcmp differ only on NaN, where the l
     * form pushes -1 and the g form pushes 1.
     */
    public static final byte fcmpl          = (byte)0x95; // 149
    public static final byte fcmpg          = (byte)0x96; // 150
    public static final byte dcmpl          = (byte)0x97; // 151
    public static final byte dcmpg          = (byte)0x98; // 152
    /**
     * ifeq through ifle compare one int with zero. Each takes a two-byte signed branch offset
     * counted from this opcode.
     */
    public static final byte ifeq           = (byte)0x99; // 153
    public static final byte ifne           = (byte)0x9A; // 154
    public static final byte iflt           = (byte)0x9B; // 155
    public static final byte ifge           = (byte)0x9C; // 156
    public static final byte ifgt           = (byte)0x9D; // 157
    public static final byte ifle           = (byte)0x9E; // 158
    /**
     * if_icmp forms compare two ints, and the if_acmp forms compare two references for identity.
     */
    public static final byte if_icmpeq      = (byte)0x9F; // 159
    public static final byte if_icmpne      = (byte)0xA0; // 160
    public static final byte if_icmplt      = (byte)0xA1; // 161
    public static final byte if_icmpge      = (byte)0xA2; // 162
    public static final byte if_icmpgt      = (byte)0xA3; // 163
    public static final byte if_icmple      = (byte)0xA4; // 164
    public static final byte if_acmpeq      = (byte)0xA5; // 165
    public static final byte if_acmpne      = (byte)0xA6; // 166

                                // Control
    public static final byte op_goto              = (byte)0xA7; // 167
    /**
     * jsr pushes a return address and branches. ret reads that address from the local slot named
     * by its one-byte operand.
     */
    public static final byte jsr            = (byte)0xA8; // 168
    public static final byte ret            = (byte)0xA9; // 169
    /**
     * Both switches have variable length. Zero to three padding bytes follow the opcode, so their
     * four-byte operands start at a multiple of four from the start of the method code.
     */
    public static final byte tableswitch    = (byte)0xAA; // 170
    public static final byte lookup_switch  = (byte)0xAB; // 171
    /**
     * Typed returns follow the order int, long, float, double, reference; op_return below returns
     * from a void method.
     */
    public static final byte ireturn        = (byte)0xAC; // 172
    public static final byte lreturn        = (byte)0xAD; // 173
    public static final byte freturn        = (byte)0xAE; // 174
    public static final byte dreturn        = (byte)0xAF; // 175
    public static final byte areturn        = (byte)0xB0; // 176
    /**
     * op_return, like op_goto above, op_new and op_instanceof, is prefixed because return, goto,
     * new and instanceof are Java keywords and cannot be field names.
     */
    public static final byte op_return            = (byte)0xB1; // 177

                                // References
    public static final byte getstatic      = (byte)0xB2; // 178
    /**
     * Field access opcodes take a two-byte constant-pool index to a field reference.
     */
    public static final byte putstatic      = (byte)0xB3; // 179
    public static final byte getfield       = (byte)0xB4; // 180
    public static final byte putfield       = (byte)0xB5; // 181
    /**
     * Invoke opcodes take a two-byte method-reference index. invoke_interface adds a count byte
     * and a zero byte, so it is five bytes long.
     */
    public static final byte invoke_virtual   = (byte)0xB6; // 182
    public static final byte invoke_special   = (byte)0xB7; // 183
    public static final byte invoke_static    = (byte)0xB8; // 184
    public static final byte invoke_interface = (byte)0xB9; // 185
    /**
     * op_new takes a two-byte class index. The object it pushes must be initialized by an
     * invoke_special of <init> before any other use.
     */
    public static final byte op_new               = (byte)0xBB; // 187
    /**
     * newarray takes a one-byte primitive type code, while anewarray takes a two-byte class index.
     */
    public static final byte newarray       = (byte)0xBC; // 188
    public static final byte anewarray      = (byte)0xBD; // 189
    public static final byte arraylength    = (byte)0xBE; // 190
    public static final byte athrow         = (byte)0xBF; // 191
    /**
     * checkcast and op_instanceof take a two-byte class index. checkcast throws ClassCastException
     * on a mismatch, while op_instanceof pushes 0 or 1.
     */
    public static final byte checkcast      = (byte)0xC0; // 192
    public static final byte op_instanceof        = (byte)0xC1; // 193
    /**
     * These acquire and release an object's monitor, as synchronized blocks do.
     */
    public static final byte monitorenter   = (byte)0xC2; // 194
    public static final byte monitorexit    = (byte)0xC3; // 195

                                // Extensions
    public static final byte wide           = (byte)0xC4; // 196
    /**
     * wide, above, widens the local index of the next load, store, ret or iinc to two bytes, and
     * for iinc it widens the constant too. multi_anewarray takes a two-byte class index and a
     * dimension-count byte.
     */
    public static final byte multi_anewarray= (byte)0xC5; // 197
    /**
     * These branch on a null or non-null reference, using a two-byte offset.
     */
    public static final byte ifnull         = (byte)0xC6; // 198
    public static final byte ifnonnull      = (byte)0xC7; // 199
    /**
     * goto_w and jsr_w take four-byte branch offsets for targets beyond the two-byte range.
     */
    public static final byte goto_w         = (byte)0xC8; // 200
    public static final byte jsr_w          = (byte)0xC9; // 201

                                // Names UDDBeanClass and ListenerClassServer use
    public static final byte invokevirtual = invoke_virtual, invokespecial = invoke_special, new_op = op_new, return_op = op_return;

}
