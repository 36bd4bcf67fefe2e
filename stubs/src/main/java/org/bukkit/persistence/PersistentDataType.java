// Stand-in for the Paper API (the host is not served here): only what it.f66.dio calls.
package org.bukkit.persistence;

/** How a complex value C is stored as a primitive value P. */
public interface PersistentDataType<P, C> {
	PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
	PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
	PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

	Class<P> getPrimitiveType();

	P toPrimitive(C complex, PersistentDataAdapterContext context);

	C fromPrimitive(P primitive, PersistentDataAdapterContext context);

	/** A type stored as itself. */
	class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
		private final Class<P> primitiveType;

		PrimitivePersistentDataType(Class<P> primitiveType) {
			this.primitiveType = primitiveType;
		}

		@Override
		public Class<P> getPrimitiveType() {
			return primitiveType;
		}

		@Override
		public P toPrimitive(P complex, PersistentDataAdapterContext context) {
			return complex;
		}

		@Override
		public P fromPrimitive(P primitive, PersistentDataAdapterContext context) {
			return primitive;
		}
	}
}
