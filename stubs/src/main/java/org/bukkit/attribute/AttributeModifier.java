// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A keyed change to an attribute's value. */
public class AttributeModifier implements Keyed {
	private final NamespacedKey key;
	private final double amount;
	private final Operation operation;

	public AttributeModifier(NamespacedKey key, double amount, Operation operation) {
		if (key == null || operation == null) throw new IllegalArgumentException("key and operation are required");
		this.key = key;
		this.amount = amount;
		this.operation = operation;
	}

	@Override
	public NamespacedKey getKey() {
		return key;
	}

	public double getAmount() {
		return amount;
	}

	public Operation getOperation() {
		return operation;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeModifier m && key.equals(m.key) && amount == m.amount && operation == m.operation;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(key, amount, operation);
	}

	@Override
	public String toString() {
		return "AttributeModifier{key=" + key + ", operation=" + operation + ", amount=" + amount + "}";
	}

	/** How the amount is applied. */
	public enum Operation {
		ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1
	}
}
