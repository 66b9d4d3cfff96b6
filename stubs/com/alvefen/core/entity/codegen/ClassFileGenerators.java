/*
 * Stand-in for the maker's code generator: a plain replacement that writes, for an entity type
 * with bean support, a Java interface with a getter per attribute, into
 * target/generated-sources/entity.
 */
package com.alvefen.core.entity.codegen;

import com.alvefen.core.entity.AttributeType;
import com.alvefen.core.entity.EntityType;
import com.alvefen.core.lang.Level;
import com.alvefen.core.log.Logger;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.type.JavaType;
import com.alvefen.core.type.Type;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import java.util.function.Function;

public final class ClassFileGenerators {
	public static final Function<EntityType<?>, ClassFileGenerators> facetKey = type -> {
		WrapperClassFile bean = type.feature(WrapperClassFile.class);
		return bean == null ? null : new ClassFileGenerators(type, bean);
	};

	private static final Logger logger = Logger.valueOf(ClassFileGenerators.class);
	private final EntityType<?> type;
	private final WrapperClassFile bean;

	private ClassFileGenerators(EntityType<?> type, WrapperClassFile bean) {
		this.type = type;
		this.bean = bean;
	}

	public void generate(ActorContext ctx) {
		String pkg = type.getClass().getPackageName();
		TreeSet<String> imports = new TreeSet<>();
		StringBuilder getters = new StringBuilder();
		for (AttributeType<?> attr : type.attributes()) {
			WrapperClassFile attrBean = attr.feature(WrapperClassFile.class);
			Type<?> getterType = attrBean != null && attrBean.getterType != null ? attrBean.getterType : attr.valueType();
			Class<?> cls = ((JavaType<?>)getterType).javaClass();
			if (!cls.getPackageName().equals("java.lang") && !cls.getPackageName().equals(pkg))
				imports.add("import " + cls.getName() + ";\n");
			String name = attr.name();
			getters.append("\t").append(cls.getSimpleName()).append(" get")
				.append(Character.toUpperCase(name.charAt(0))).append(name.substring(1)).append("();\n");
		}
		String beanName = bean.beanName.shortName();
		String source = "// Generated from the entity type " + type.name() + ", version " + bean.version + ".\n"
				+ "package " + pkg + ";\n\n" + String.join("", imports) + (imports.isEmpty() ? "" : "\n")
				+ "public interface " + beanName + " {\n" + getters + "}\n";
		Path file = Path.of("target", "generated-sources", "entity", pkg.replace('.', '/'), beanName + ".java");
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, source);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		logger.log(ctx, Level.INFO, "Wrote $[#1]", file.toAbsolutePath());
	}
}
