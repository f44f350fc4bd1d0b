/*
 * Three opcodes carrying the int values 0, 1 and 2, which getValue returns.
 */
package com.jalbetix.ota.cmd_const;

public enum OPCODE {
    Image_version(0),
    Customer_Defined_Version(1),
    CRC16_Length(2);

    // 枚举类的构造方法必须是private,这样就可以放心设置int _value属性了
    private OPCODE(int i) {
        _value = (i);
    }

    private final int _value;

    public final int getValue() {
        return _value;
    }
}
