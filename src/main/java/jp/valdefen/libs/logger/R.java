package jp.valdefen.libs.logger;

public final class R {
}
