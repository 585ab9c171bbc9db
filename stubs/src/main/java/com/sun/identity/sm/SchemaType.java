// Stand-in for the identity SDK's schema types of a service.
package com.sun.identity.sm;

public class SchemaType {
    public static final SchemaType USER = new SchemaType("User");
    public static final SchemaType DYNAMIC = new SchemaType("Dynamic");
    public static final SchemaType POLICY = new SchemaType("Policy");

    private final String name;

    private SchemaType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
