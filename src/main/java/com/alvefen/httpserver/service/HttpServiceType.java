package com.alvefen.httpserver.service;

import com.alvefen.core.crypto.digest.DigestWriter;
import com.alvefen.core.lang.KeyValuePair;
import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.log.Logger;
import com.alvefen.core.text.writer.code.CodeContext;
import com.alvefen.core.type.Type;
import com.alvefen.core.type.TypeKey;
import com.alvefen.core.type.TypeSystem;
import com.alvefen.core.util.CommonUtil;
import com.alvefen.httpserver.spi.HttpServiceSpi;
import com.alvefen.support.http.HttpMethod;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.EnsuresNonNullIf;
import org.checkerframework.checker.nullness.qual.MonotonicNonNull;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.checkerframework.dataflow.qual.Pure;
import org.checkerframework.dataflow.qual.SideEffectFree;

/**
 * An HttpServiceType is the object used to bind services to end points and methods.
 */
public class HttpServiceType<JT extends HttpService>
    extends Type<JT>
    implements HttpServiceFactory {

  /**
   * One entry per add call; the same end point may appear more than once with different methods.
   */
  private final @NonNull List<KeyValuePair<@NonNull String, @NonNull HttpMethod @NonNull []>>
      bindings = new ArrayList<>(1);

  /**
   * Stays null until factory is called, and createService needs it set before use.
   */
  private @MonotonicNonNull HttpServiceFactory serviceFactory;

  private final @NonNull Class<JT> serviceClass;

  /**
   * Create an HttpServiceType for a given class of service.
   */
  public HttpServiceType(@NonNull Class<JT> serviceClass) {
    // The key comes from the class name alone, so two types for the same class have equal keys.
    super(new HttpServiceTypeKey<>(MultiPartName.fromClass(serviceClass)));
    this.serviceClass = serviceClass;
  }

  /**
   * @return the qualified name of this HttpService, derived from the service class.
   */
  public @NonNull MultiPartName serviceName() {
    // This cast holds because the constructor always builds an HttpServiceTypeKey.
    return ((HttpServiceTypeKey<?>) typeKey).typeName();
  }

  public @NonNull Logger logger() {
    // The logger is named after the service class, not the type key.
    return Logger.valueOf(serviceClass);
  }

  @Override
  @SideEffectFree
  public @NonNull String toString() {
    // Shows the fully qualified class name, for example HttpService[com.x.MyService].
    return "HttpService[" + serviceClass.getName() + "]";
  }

  public void codeGenWriteImports(@NonNull CodeContext codeCtx) {
    // Generated code names the class by its simple name, so its import has to be added.
    codeCtx.addImport(serviceClass);
  }

  public @NonNull String codeGenTypeString(int usageFlags) {
    // usageFlags is not used; the simple name is always returned.
    return serviceClass.getSimpleName();
  }

  public boolean isInstance(@NonNull Object obj) {
    return serviceClass.isInstance(obj);
  }

  @Override
  public @NonNull JT cast(@NonNull Object obj) {
    return serviceClass.cast(obj);
  }

  /**
   * Service types have nothing to register with the type system.
   */
  protected void process(@NonNull TypeSystem typeSystem) {
    // Nothing to do.
  }

  /**
   * Register the factory for creating services from this HttpServiceType.
   */
  public @NonNull HttpServiceType<JT> factory(@NonNull HttpServiceFactory serviceFactory) {
    // A later call replaces the earlier factory.
    this.serviceFactory = serviceFactory;
    // Returns this so calls can be chained, for example type.factory(f).add("/x", GET).
    return this;
  }

  /**
   * Add endPoints and methods that are bound to this service.
   */
  public @NonNull HttpServiceType<JT> add(@NonNull String endPoint,
      @NonNull HttpMethod @NonNull ... methods) {
    // The varargs array is stored as it was passed, and an empty list of methods is accepted.
    bindings.add(KeyValuePair.of(endPoint, methods));
    return this;
  }

  /**
   * The bindings registered for this service.
   */
  public @NonNull List<KeyValuePair<@NonNull String, @NonNull HttpMethod @NonNull []>> bindings() {
    // Returns the live list, not a copy, so changes show up in this type.
    return bindings;
  }

  @Override
  public @NonNull HttpService createService(@NonNull HttpServiceSpi handler) {
    // Fails through asNonNull if no factory has been set.
    return CommonUtil.asNonNull("serviceFactory", serviceFactory).createService(handler);
  }

  /**
   * The TypeKey for HttpServiceType, uses the classname and package name of the service class as
   * the type key.
   */
  public static class HttpServiceTypeKey<JT extends HttpService> implements TypeKey<JT> {

    /**
     * The only state used by equality, hashing and digesting.
     */
    private final @NonNull MultiPartName typeName;

    /**
     * Private, so only HttpServiceType can create keys.
     */
    private HttpServiceTypeKey(@NonNull MultiPartName name) {
      this.typeName = name;
    }

    @Override
    public void digest(@NonNull DigestWriter digest) {
      // The digest covers only the name, the same field equality depends on.
      typeName.digest(digest);
    }

    public @NonNull MultiPartName typeName() {
      return typeName;
    }

    @Override
    @EnsuresNonNullIf(expression = "#1", result = true)
    @Pure
    public boolean equals(@Nullable Object obj) {
      if (obj instanceof HttpServiceTypeKey<?> comp) {
        // Subclasses of the key count as equal when their names match.
        return typeName.equals(comp.typeName);
      }
      return false;
    }

    @Override
    @Pure
    public int hashCode() {
      // Mixing in the class hash keeps this key apart from other key kinds with the same name.
      return getClass().hashCode() * 31 + typeName.hashCode();
    }

    @Override
    @SideEffectFree
    public @NonNull String toString() {
      return typeName.toString();
    }
  }
}
