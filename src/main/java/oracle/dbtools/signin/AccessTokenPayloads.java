package oracle.dbtools.signin;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.auth.HasRolesPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.crypto.CryptoMessage;
import oracle.dbtools.auth.crypto.CryptoMessages;
import oracle.dbtools.auth.crypto.CryptoMessagesProvider;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Generates JSON Access Tokens. Used by {@link GenerateAccessToken}.
 */
@Provides
class AccessTokenPayloads {
   
   /**
    * Builds the CryptoMessages from the given keys. Callers that hold only a schema's CryptoKeys,
    * as GenerateAccessToken does, can then create an instance without injection.
    */
   AccessTokenPayloads(final Log log, final TimingClock clock, final CryptoKeys keys, 
      final RoleBasedPrincipals principals, final TimeDuration tokenLifetime) {
      this(clock, new CryptoMessagesProvider(log, keys), principals, tokenLifetime);
   }

   @Inject
   AccessTokenPayloads(final TimingClock clock, final CryptoMessages crypto, 
      final RoleBasedPrincipals principals, @Named("security.generate.token.lifetime") final TimeDuration tokenLifetime) {
      this.clock = clock;
      this.crypto = crypto;
      this.principals = principals;
      this.tokenLifetime = tokenLifetime;
   }
   
   TimeDuration tokenLifeTime() {
      return tokenLifetime;
   }

   /**
    * Reverses tokenPayload. Any rejection, whether from a missing "@" prefix, a message that does
    * not decrypt, or an expired token, ends in AccessTokenVerificationException.
    */
   AccessTokenPayload decode(final String text) {
      // Validate the message to the best we can.
      //    1) prefix is missing
      //    2) signature time is expired
      //    3) payload is not valid due to 
      //          - signature is not valid 
      //          - it is malformed 
      if (text.startsWith(ACCESS_TOKEN_PREFIX)) {
         final String cipherText = text.substring(ACCESS_TOKEN_PREFIX.length());
         // Decrypt the cipher text to it's payload
         final CryptoMessage decoded = crypto.decode(cipherText);
         if (decoded == null) {
            throw new AccessTokenVerificationException();
         }
         // We control creation so let it throw an exception if there is a problem
         final MultiAssociativeArray<String,String> values = decoded.payload();
         // Timed expired?
         final long created = PrimitiveTypes.valueOf(values.get(CREATED), Long.class);
         final long duration = TimeDuration.parse(values.get(DURATION)).toMillis();
         final long now = clock.now();
         // The lifetime is read from the token, not from tokenLifetime, so changing the configured
         // lifetime does not affect tokens already issued. For example, created 1,000,000 ms and
         // duration 600,000 ms expire at 1,600,000 ms.
         final long expired = created + duration;
         // The comparison is <=, so a token is already rejected at the exact millisecond it
         // expires.
         if (expired <= now) {
            throw new AccessTokenVerificationException();
         }
         // The first PRINCIPAL value is the user name and every later value is a role. This relies
         // on tokenPayload adding the name before any roles.
         final Iterable<String> principals = values.values(PRINCIPAL);
         final String user = Iterables.first(principals);
         final Iterable<String> roles = Iterables.subsequent(principals);
         final RoleBasedPrincipal principal = this.principals.builder(user).add(roles).build();
         final DataSourceIdentifier id = DataSourceIdentifier.parse(values.get(DATABASE_ID));
         final String redirectPath = values.get(REDIRECT_PATH);
         final AccessTokenPayload payload = new AccessTokenPayload(id, principal, redirectPath);
         return payload;
      } else
         throw new AccessTokenVerificationException();
   }
   
   String tokenPayload(final AccessTokenPayload payload) {
      // Build the payload of the access token
      final CryptoMessage.Builder tokenPayload = crypto.builder()
         .add(DATABASE_ID, payload.id.toString())
         .add(PRINCIPAL, payload.principal.getName());
      // Roles are added under the same PRINCIPAL key after the name. Adding any PRINCIPAL value
      // before the name would make decode treat that value as the user.
      if (payload.principal instanceof HasRolesPrincipal) {
         for (final String role : ((HasRolesPrincipal)payload.principal).roles()) {
            tokenPayload.add(PRINCIPAL, role);
         }
      }
      tokenPayload.add(REDIRECT_PATH, payload.redirectPath);
      final long now = clock.now();
      // Both the creation time and the duration are stored, so decode can compute the expiry from
      // the token alone.
      tokenPayload.add(CREATED, PrimitiveTypes.string(now));
      tokenPayload.add(DURATION, PrimitiveTypes.string(tokenLifetime));
      // Create a crypto message passable access token string.
      final String tokenText = ACCESS_TOKEN_PREFIX + tokenPayload.build().toString();
      return tokenText;
   }
   
   /**
    * The prefix string used for access token payloads.
    */
   private final String ACCESS_TOKEN_PREFIX = "@";
   /**
    * Duration in time from created that the token is valid.
    */
   private final TimeDuration tokenLifetime;
   /**
    * The system clock to determine the time the token has been alive.
    */
   private final TimingClock clock;
   /**
    * The cryptography services that will be used to encrypt/decrypt the payload.
    */
   private final CryptoMessages crypto;
   /**
    * The principal source used to create principals when decoding tokens.
    */
   private final RoleBasedPrincipals principals;
   /**
    * "c" = Created date time value of the token.
    */
   private static final String CREATED = "c";
   /**
    * "db" = Database Id in the token.
    */
   private static final String DATABASE_ID = "db";
   /**
    * "d" = Duration time value of the token.
    */
   private static final String DURATION = "d";
   /**
    * "p" = Principal name value of the token.
    */
   private static final String PRINCIPAL = "p";
   /**
    * "r" = Redirect path value of the token.
    */
   private static final String REDIRECT_PATH = "r";
}
